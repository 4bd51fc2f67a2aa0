/*
 * Start-event behavior that only passes its EndStepService to AbstractStepBehavior and adds
 * nothing else.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior

import com.drarara.datahub.runtime.workflow.domain.core.EndStepService

class StartEventStepBehavior(
    endStepService: EndStepService
) : AbstractStepBehavior(endStepService)
