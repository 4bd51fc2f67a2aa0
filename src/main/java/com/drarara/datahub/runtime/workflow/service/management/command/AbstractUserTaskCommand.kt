/*
 * Base for user-task commands: adds an open stepInstanceId, which subclasses override, to the
 * location passed to DataLocationAwareCommand.
 */
package com.drarara.datahub.runtime.workflow.service.management.command

import com.drarara.datahub.runtime.workflow.domain.core.StepInstanceId
import com.drarara.datahub.runtime.workflow.service.DataLocationAwareCommand

abstract class AbstractUserTaskCommand(
    dataLocationName: String,
    open val stepInstanceId: StepInstanceId
) : DataLocationAwareCommand(dataLocationName)
