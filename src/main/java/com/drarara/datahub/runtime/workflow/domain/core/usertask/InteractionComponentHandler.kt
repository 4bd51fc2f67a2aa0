/*
 * Contract for creating, destroying and checking completability of a user task's interaction
 * component.
 */
package com.drarara.datahub.runtime.workflow.domain.core.usertask

interface InteractionComponentHandler {
    fun hasCompletableInteractionComponent(userTask: UserTask): Boolean

    fun createInteractionComponent(userTask: UserTask)

    fun destroyInteractionComponent(userTask: UserTask)
}
