/*
 * Reminder command that carries only a data location name and is taken by
 * WorkflowReminderApplicationService methods.
 */
package com.drarara.datahub.runtime.workflow.service.reminders

import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

class SendRemindersCommand (
        dataLocationName: String
) : DataLocationAwareCommand (
        dataLocationName = dataLocationName
)
