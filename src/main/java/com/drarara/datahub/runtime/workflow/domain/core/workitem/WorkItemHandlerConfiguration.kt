/*
 * Sealed marker for handler configurations; implementations must sit in this module and package.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

sealed interface WorkItemHandlerConfiguration {
}
