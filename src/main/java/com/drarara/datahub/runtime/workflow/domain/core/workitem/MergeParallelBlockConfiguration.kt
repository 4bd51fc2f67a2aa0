package com.drarara.datahub.runtime.workflow.domain.core.workitem

import com.fasterxml.jackson.annotation.JsonAutoDetect

/**
 * Carries no settings: the work item merges the branches of its own parallel block step instance.
 * Written as "{}": the Jackson annotation keeps the mapper from failing on a bean without
 * properties. All instances are equal.
 */
@JsonAutoDetect
class MergeParallelBlockConfiguration : WorkItemHandlerConfiguration {

    override fun equals(other: Any?): Boolean = other is MergeParallelBlockConfiguration

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "MergeParallelBlockConfiguration()"
}
