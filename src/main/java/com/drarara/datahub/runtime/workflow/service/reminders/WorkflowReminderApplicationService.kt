/*
 * Declares two reminder operations, due-date and user-task time-limit, each driven by a
 * SendRemindersCommand.
 */
package com.drarara.datahub.runtime.workflow.service.reminders

interface WorkflowReminderApplicationService {
    fun sendWorkflowDueDateReminders(sendRemindersCommand: SendRemindersCommand)
    fun sendUserTaskTimeLimitReminders(sendRemindersCommand: SendRemindersCommand)
}
