package com.drarara.datahub.runtime.workflow.domain.core

/***
 * A priority level.
 * @property order The numeric order of the priority.
 */
enum class Priority(val order: Int) {
    /**
     * order runs from 1 (LOW) to 4 (CRITICAL).
     */
    LOW(1), NORMAL(2), HIGH(3), CRITICAL(4); //NOSONAR
}
