/*
 * Lists the two kinds of interaction component an InteractionComponentRef can name.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

enum class InteractionComponentType {
    STEPPER,
    REVIEWER
}
