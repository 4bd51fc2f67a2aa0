/*
 * Holds a description and urgency immutably; each change method returns an altered copy and leaves
 * the original untouched.
 */
package com.drarara.datahub.runtime.workflow.domain.core

data class WorkflowInformation(val description: String, val urgency: Urgency = Urgency()) {
  fun changeDescription(description: String): WorkflowInformation = copy(description = description)
  fun changeUrgency(urgency: Urgency): WorkflowInformation = copy(urgency = urgency)
}
