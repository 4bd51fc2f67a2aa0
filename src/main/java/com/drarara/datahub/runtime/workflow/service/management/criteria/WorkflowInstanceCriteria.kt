/*
 * Holds the filters, sort keys and paging for a workflow instance query as an immutable value,
 * with a chainable builder that gathers them. The filters default to null or empty sets, and
 * paging defaults to offset 0 and limit 50. build() copies the builder's collections, so later
 * builder calls never change criteria that were already built.
 */
package com.drarara.datahub.runtime.workflow.service.management.criteria

import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.management.data.WorkflowExtendedStatus

data class WorkflowInstanceCriteria(
    val workflowInstanceId: WorkflowInstanceId? = null,
    val workflowName: String? = null,
    val workflowDescriptionLike: String? = null,
    val workflowCurrentStepIn: Set<String> = emptySet(),
    val workflowCurrentStepAssigneeIn: Set<String> = emptySet(),
    val initiatorName: String? = null,
    val statusIn: Set<WorkflowExtendedStatus> = emptySet(),
    val startupApplicationName: String? = null,
    val administeredWorkflows: Boolean = false,
    val orderBy: List<PropertySort> = emptyList(),
    val offset: Long = 0L,
    val limit: Int = 50
) {

    enum class SortableProperty {
        WORKFLOW_INSTANCE_ID, DESCRIPTION, STATUS, START_DATE, END_DATE, DUE_DATE, PRIORITY
    }

    /**
     * One sort key with its direction, which defaults to ascending.
     */
    data class PropertySort(val sortableProperty: SortableProperty, val ascending: Boolean = true)

    /**
     * Every setter returns this builder through apply, so calls chain; single-value setters
     * overwrite, while set and list setters accumulate across calls.
     */
    class Builder {
        private var workflowInstanceId: WorkflowInstanceId? = null
        private var workflowName: String? = null
        private var workflowDescriptionLike: String? = null
        /**
         * LinkedHashSet keeps insertion order and drops duplicates: calling
         * workflowCurrentStepIn("a", "b") and then workflowCurrentStepIn("a") holds [a, b].
         */
        private val workflowCurrentStepIn: MutableSet<String> = LinkedHashSet()
        private val workflowCurrentStepAssigneeIn: MutableSet<String> = LinkedHashSet()
        private var initiatorName: String? = null
        private val statusIn: MutableSet<WorkflowExtendedStatus> = LinkedHashSet()
        private var startupApplicationName: String? = null
        private var administeredWorkflows = false
        private var offset = 0L
        private var limit = 50
        private val orderBy = ArrayList<PropertySort>()


        fun workflowInstanceId(workflowInstanceId: WorkflowInstanceId?) = apply { this.workflowInstanceId = workflowInstanceId }
        fun workflowName(name: String?) = apply { this.workflowName = name }
        fun workflowDescriptionLike(description: String?) = apply { this.workflowDescriptionLike = description }
        /**
         * Null arguments are filtered out, so workflowCurrentStepIn(null) leaves the set
         * unchanged.
         */
        fun workflowCurrentStepIn(vararg currentStep: String?) = apply { workflowCurrentStepIn.addAll(currentStep.filterNotNull()) }
        fun workflowCurrentStepAssigneeIn(vararg assignee: String?) = apply { workflowCurrentStepAssigneeIn.addAll(assignee.filterNotNull()) }
        fun initiatorName(name: String?) = apply { this.initiatorName = name }
        fun startupApplicationName(name: String?) = apply { this.startupApplicationName = name }
        fun statusIn(vararg status: WorkflowExtendedStatus?) = apply { statusIn.addAll(status.filterNotNull()) }
        /**
         * Only sets the flag to true; the builder offers no call that resets it to false.
         */
        fun administeredWorkflows() = apply { this.administeredWorkflows = true }
        fun offset(offset: Long) = apply { this.offset = offset }
        fun limit(limit: Int) = apply { this.limit = limit }
        /**
         * Appends to the list in call order and keeps repeated properties, so orderBy(STATUS)
         * called twice yields two entries.
         */
        fun orderBy(property: SortableProperty, ascending: Boolean = true) = apply { this.orderBy += PropertySort(property, ascending) }
        fun orderBy(vararg propertySort: PropertySort) = apply { this.orderBy.addAll(propertySort) }


        /**
         * toSet and toList produce fresh read-only copies, so the built criteria does not share
         * the builder's mutable collections.
         */
        fun build() =
            WorkflowInstanceCriteria(workflowInstanceId, workflowName, workflowDescriptionLike, workflowCurrentStepIn.toSet(), workflowCurrentStepAssigneeIn.toSet(), initiatorName, statusIn.toSet(), startupApplicationName, administeredWorkflows, orderBy.toList(), offset, limit)
    }
}
