/*
 * Lists how a step can start; StepData stores one, or null.
 */
package com.drarara.datahub.runtime.workflow.service.definition.data

enum class StartEventType {
    FROM_NOTHING,
    FROM_SELECTION,
    ON_BATCH_COMPLETION,
    FROM_PARENT
}
