/*
 * Holds the fixed SemQL view names that workflow queries select from, each wrapped in a
 * SemQLView.Name. StepInstanceExpressionResolver uses the StepInstance name for its expression and
 * procedure-argument queries.
 */
package com.drarara.datahub.runtime.workflow.domain.semql

import com.drarara.platform.language.semql.model.model.SemQLView

object WorkflowSemQLViewNames {
    val WORKFLOW_INSTANCE_VIEW_NAME = SemQLView.Name("WorkflowInstance")
    val WORKFLOW_ATTACHMENT_VIEW_NAME = SemQLView.Name("WorkflowAttachment")
    /**
     * Views selected with this name are filtered on an ID column holding the step instance id.
     */
    val STEP_INSTANCE_VIEW_NAME = SemQLView.Name("StepInstance")
    val USER_TASK_INSTANCE_VIEW_NAME = SemQLView.Name("UserTaskInstance")
    val USER_TASK_INSTANCE_ATTACHMENT_VIEW_NAME = SemQLView.Name("UserTaskInstanceAttachment")
    val USER_TASK_ASSIGNEE_CANDIDATE_VIEW_NAME = SemQLView.Name("UserTaskAssigneeCandidate")
    val PARALLEL_BLOCK_INSTANCE_VIEW_NAME = SemQLView.Name("ParallelBlockInstance")
    val BRANCH_INSTANCE_VIEW_NAME = SemQLView.Name("BranchInstance")
    val ASSIGNEE_CANDIDATE_RESOLVER_VIEW_VIEW_NAME = SemQLView.Name("AssigneeCandidateResolverView")
}
