/*
 * A new WorkflowInstance starts IN_PROGRESS, and completed() moves it to COMPLETED.
 */
package com.drarara.datahub.runtime.workflow.domain.core

enum class WorkflowInstanceStatus { IN_PROGRESS, COMPLETED, KILLED }
