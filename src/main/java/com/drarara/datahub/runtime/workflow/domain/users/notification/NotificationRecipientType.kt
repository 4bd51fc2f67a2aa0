/*
 * Lists who a notification is meant for; both message kinds pick a default.
 */
package com.drarara.datahub.runtime.workflow.domain.users.notification

enum class NotificationRecipientType {
    CANDIDATE_OR_ASSIGNEE,
    WORKFLOW_ADMIN,
    OTHER_ROLE
}
