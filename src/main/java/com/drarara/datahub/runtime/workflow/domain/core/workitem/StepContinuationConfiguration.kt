package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.fasterxml.jackson.annotation.JsonAutoDetect

/**
 * Carries no settings: the work item continues its own step instance. Written as "{}": the
 * Jackson annotation keeps the mapper from failing on a bean without properties. All instances are
 * equal.
 */
@JsonAutoDetect
class StepContinuationConfiguration : WorkItemHandlerConfiguration {

    override fun equals(other: Any?): Boolean = other is StepContinuationConfiguration

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "StepContinuationConfiguration()"
}
