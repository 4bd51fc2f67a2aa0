/*
 * Attribute names for a user task instance: its ID and step instance, candidate and chosen
 * assignee, and creation, start and end dates. They also name its selected transition, comment and
 * attachments.
 */
package com.drarara.datahub.runtime.workflow.adapter.semql.model.builtin

object UserTaskInstanceBuiltInAttributeNames{
    const val ID_ATTRIBUTE = "ID"
    const val STEP_INSTANCE_ATTRIBUTE = "StepInstance"
    const val CANDIDATE_ASSIGNEES_ATTRIBUTE = "CandidateAssignees"
    const val ASSIGNEE_NAME_ATTRIBUTE = "AssigneeName"
    const val CREATION_DATE_ATTRIBUTE = "CreationDate"
    const val START_DATE_ATTRIBUTE = "StartDate"
    const val END_DATE_ATTRIBUTE = "EndDate"
    const val SELECTED_TRANSITION_NAME_ATTRIBUTE = "SelectedTransitionName"
    const val COMMENT_ATTRIBUTE = "Comment"
    const val ATTACHMENTS_ATTRIBUTE = "Attachments"
}
