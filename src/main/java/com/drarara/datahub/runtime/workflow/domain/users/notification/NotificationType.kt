package com.drarara.datahub.runtime.workflow.domain.users.notification

/**
 * Represents all the type of notifications that might be triggered regarding wf instances, timers, etc.
 */
enum class NotificationType {
    /**
     * Every value needs a matching flag in UserNotificationSettings, or the exhaustive when there
     * won't compile.
     */
    CANDIDATE,
    ASSIGNEE,
    WORKFLOW_DUE_DATE,
    USER_TASK_TIME_LIMIT,
}
