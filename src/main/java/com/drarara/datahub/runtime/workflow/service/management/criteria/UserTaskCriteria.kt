/*
 * Holds a query over user step instances as an immutable value: every filter defaults to null or
 * an empty collection, and paging defaults to offset 0 and limit 50. Callers either pass named
 * arguments to the data class directly or fill a Builder step by step and then call build. The
 * build call takes a snapshot of the builder's mutable collections as Guava immutable copies.
 * Sorting is an ordered list of PropertySort entries, each pairing a SortableProperty with a
 * direction.
 */
package com.drarara.datahub.runtime.workflow.service.management.criteria

import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableSet
import com.drarara.datahub.runtime.workflow.domain.core.WorkflowInstanceId
import com.drarara.datahub.runtime.workflow.service.management.data.UserTaskStatus
import java.util.Date

/**
 * Criteria object to select user step instances.
 */
data class UserTaskCriteria(
        val startupApplicationName: String? = null,
        val workflowInstanceId: WorkflowInstanceId? = null,
        val workflowName: String? = null,
        val workflowDescriptionLike: String? = null,
        val stepName: String? = null,
        val selectedTransitionName: String? = null,
        val startDateAfter: Date? = null,
        val startDateBefore: Date? = null,
        val endDateAfter: Date? = null,
        val endDateBefore: Date? = null,
        val assigneeIn: Set<String> = setOf(),
        val candidateIn: Set<String> = setOf(),
        val statusIn: Set<UserTaskStatus> = setOf(),
        val orderBy: List<PropertySort> = listOf(),
        val offset : Long = 0L,
        val limit: Int = 50
) {

    /**
     * Scalar setters overwrite the earlier value, so the last call wins, while the collection
     * setters add to what earlier calls gathered. One Builder can be built several times, and each
     * build gets its own snapshot.
     */
    class Builder {
        private var startupApplicationName: String? = null
        private var workflowInstanceId: WorkflowInstanceId? = null
        private var workflowName: String? = null
        private var workflowDescriptionLike: String? = null
        private var stepName: String? = null
        private var selectedTransitionName: String? = null
        private var startDateAfter: Date? = null
        private var startDateBefore: Date? = null
        private var endDateAfter: Date? = null
        private var endDateBefore: Date? = null
        /**
         * Sets drop duplicates: assigneeIn("a") followed by assigneeIn("a", "b") ends with two
         * entries, a and b.
         */
        private val assigneeIn: MutableSet<String> = mutableSetOf()
        private val candidateIn: MutableSet<String> = mutableSetOf()
        private val statusIn: MutableSet<UserTaskStatus> = mutableSetOf()
        /**
         * A list rather than a set, so the same PropertySort added twice stays twice, and the
         * first entry added stays first in the built criteria.
         */
        private val orderBy: MutableList<PropertySort> = mutableListOf()
        /**
         * Same defaults as the data class, so a builder with no calls builds a criteria equal to
         * UserTaskCriteria(), because an empty ImmutableSet equals any other empty set.
         */
        private var offset : Long = 0L
        private var limit: Int = 50

        /**
         * Unlike the other scalar setters, this one takes a non-null String, so it cannot clear a
         * value set earlier; the others accept null to reset their field.
         */
        fun startupApplicationName(name: String):Builder {
            startupApplicationName = name;
            return this
        }

        fun workflowInstanceId(id: WorkflowInstanceId?) : Builder {
            this.workflowInstanceId = id;
            return this
        }

        fun workflowName(name: String?): Builder {
            this.workflowName = name
            return this
        }

        fun workflowDescriptionLike(description: String?): Builder {
            this.workflowDescriptionLike = description
            return this
        }

        fun stepName(name: String?): Builder {
            this.stepName = name
            return this
        }

        fun selectedTransitionName(name : String?): Builder {
            this.selectedTransitionName = name
            return this
        }

        fun startDateAfter(date : Date?): Builder {
            this.startDateAfter = date
            return this
        }

        fun startDateBefore(date : Date?): Builder {
            this.startDateBefore = date
            return this
        }

        fun endDateAfter(date : Date?): Builder {
            this.endDateAfter = date
            return this
        }

        fun endDateBefore(date : Date?): Builder {
            this.endDateBefore = date
            return this
        }

        /**
         * Adds to the set rather than replacing it; calling with no arguments leaves it unchanged.
         */
        fun assigneeIn(vararg assignee: String): Builder {
            assigneeIn.addAll(assignee.asIterable().filterNotNull())
            return this
        }

        fun candidateIn(vararg candidate: String): Builder {
            candidateIn.addAll(candidate.asIterable().filterNotNull())
            return this
        }

        fun statusIn(vararg status: UserTaskStatus): Builder {
            statusIn.addAll(status.asIterable().filterNotNull())
            return this
        }

        /**
         * Stored as given with no range check, so a negative offset, or a negative limit below,
         * passes straight into the built criteria.
         */
        fun offset(offset: Long): Builder {
            this.offset = offset
            return this
        }

        fun limit(limit: Int): Builder {
            this.limit = limit
            return this
        }

        /**
         * Appends after any sorts added by earlier calls, keeping argument order, so calls made
         * first take priority in the list.
         */
        fun orderBy(vararg propertySort: PropertySort): Builder {
            this.orderBy.addAll(propertySort)
            return this
        }

        /**
         * Each collection is copied here, so later changes to the builder do not reach the
         * returned criteria; ImmutableSet and ImmutableList keep insertion order.
         */
        fun build() = UserTaskCriteria(
                startupApplicationName = this.startupApplicationName,
                workflowInstanceId = this.workflowInstanceId,
                workflowName = this.workflowName,
                workflowDescriptionLike = this.workflowDescriptionLike,
                stepName = this.stepName,
                selectedTransitionName = this.selectedTransitionName,
                startDateAfter = this.startDateAfter,
                startDateBefore = this.startDateBefore,
                endDateAfter = this.endDateAfter,
                endDateBefore = this.endDateBefore,
                assigneeIn = ImmutableSet.copyOf(this.assigneeIn),
                candidateIn = ImmutableSet.copyOf(this.candidateIn),
                statusIn = ImmutableSet.copyOf(this.statusIn),
                orderBy = ImmutableList.copyOf(this.orderBy),
                offset = this.offset,
                limit = this.limit
        )

    }

    /**
     * Enumeration to define the available properties for sorting.
     */
    enum class SortableProperty {
        /**
         * Entries cover properties of the step instance and of its workflow; PropertySort picks
         * one of them along with a direction that defaults to ascending.
         */
        STEP_INSTANCE_ID,
        WORKFLOW_INSTANCE_ID,
        WORKFLOW_NAME,
        STEP_NAME,
        ASSIGNEE,
        CREATE_DATE,
        START_DATE,
        END_DATE,
        SELECTED_TRANSITION_NAME,
        TASK_STATUS,
        WORKFLOW_STATUS,
        WORKFLOW_DESCRIPTION,
        WORKFLOW_PRIORITY,
    }


    /**
     * Sorting properties and direction.
     */
    data class PropertySort(val sortableProperty: SortableProperty, val ascending: Boolean = true)
}
