/*
 * User task lifecycle states, each with a fixed numeric order.
 */
package com.drarara.datahub.runtime.workflow.service.management.data

enum class UserTaskStatus(val order: Int) {

    UNASSIGNED(0),
    ASSIGNED(1),
    STARTED(2),
    COMPLETED(3),
    KILLED(4)
}
