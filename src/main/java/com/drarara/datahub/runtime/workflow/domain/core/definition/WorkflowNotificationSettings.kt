/*
 * Holds per-workflow notification flags; due-date admin notification defaults to off.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

data class WorkflowNotificationSettings(
    val notifyAdminOnWorkflowDueDate: Boolean = false
)
