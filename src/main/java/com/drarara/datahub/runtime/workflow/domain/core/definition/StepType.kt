/*
 * Lists workflow step kinds: start and end events, user tasks, automations, routers, parallel
 * blocks.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

enum class StepType {

    START_EVT,
    END_EVT,

    USER_TASK,
    SUBMIT_AUTOMATION,
    EMAIL_AUTOMATION,
    DELETE_AUTOMATION,
    SET_WKFLOW_METADATA_AUTOMATION,

    CALL_DB_PROCEDURE_AUTOMATION,

    ROUTER,

    PARALLEL_BLOCK
}
