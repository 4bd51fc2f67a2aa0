/*
 * Persists the parallel-branch state of a step instance in WF_BRANCH_INSTANCE, keyed by the parent
 * step instance id. Loading needs the parent StepInstance itself, not just its id. The row mapper
 * resolves each stored branch name back to a ParallelBranch of the parent's step definition and
 * attaches the parent to every BranchInstance.
 */
package com.drarara.datahub.runtime.workflow.adapter.persistence

import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.datahub.runtime.workflow.domain.core.BranchInstance
import com.drarara.datahub.runtime.workflow.domain.core.StepInstance
import com.drarara.datahub.runtime.workflow.domain.core.definition.ParallelBranch
import javax.sql.DataSource
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

/**
 * Data access objects.
 *
 */
internal class JdbcBranchInstanceDao(private val dataSource: DataSource) {
    /**
     * Obtained anew from CustomExceptionTranslatorSupport on every access through this getter.
     */
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate?
        get() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    /**
     * All branch rows of one parent step instance, mapped against that same parent object.
     */
    fun selectBranchInstancesByParentStepInstance(parentStepInstance: StepInstance): Collection<BranchInstance> {
        return try {
            namedParameterJdbcTemplate!!.query(
                    """
            select
                $PARENT_STEP_INSTANCE_ID, 
                $BRANCH_NAME,
                $INITIAL_STEP_NAME,
                $END_DATE
              from $WF_BRANCH_INSTANCE
              where $PARENT_STEP_INSTANCE_ID = :$PARENT_STEP_INSTANCE_ID""".trimIndent(),
                    mapOf(PARENT_STEP_INSTANCE_ID to parentStepInstance.stepInstanceId.id),
                    rowMapper(parentStepInstance))
        } catch (e: EmptyResultDataAccessException) {
            // Reached only if the template throws EmptyResultDataAccessException. A query with no
            // rows otherwise already returns an empty list.
            emptyList()
        }
    }

    /**
     * One insert statement per branch instance. END_DATE is bound as given, so a branch that has
     * not ended can be stored with a null end date.
     */
    fun insertBranchInstances(branchInstances: Collection<BranchInstance>) {
        for (branchInstance in branchInstances) {
            namedParameterJdbcTemplate!!.update(
                    """
                insert into $WF_BRANCH_INSTANCE (
                    $PARENT_STEP_INSTANCE_ID,
                    $BRANCH_NAME,
                    $INITIAL_STEP_NAME,
                    $END_DATE
                )
                values (
                    :$PARENT_STEP_INSTANCE_ID,
                    :$BRANCH_NAME,
                    :$INITIAL_STEP_NAME,
                    :$END_DATE
                )""".trimIndent(),
                    mapOf(PARENT_STEP_INSTANCE_ID to branchInstance.parentStepInstance.stepInstanceId.id,
                            BRANCH_NAME to branchInstance.branch.name,
                            INITIAL_STEP_NAME to branchInstance.initialStepName,
                            END_DATE to branchInstance.endDate))
        }

    }

    /**
     * Deletes every branch row of the parent step instance in a single statement, whatever their
     * end dates.
     */
    fun deleteBranchInstancesOfParentStepInstance(parentStepInstance: StepInstance) {
        namedParameterJdbcTemplate!!.update(
                """
                delete from $WF_BRANCH_INSTANCE
                 where $PARENT_STEP_INSTANCE_ID = :$PARENT_STEP_INSTANCE_ID""".trimIndent(),
                mapOf(PARENT_STEP_INSTANCE_ID to parentStepInstance.stepInstanceId.id))
    }

    /**
     * Builds a mapper bound to one parent, so the rows of a query are only valid for the parent
     * they were selected by.
     */
    private fun rowMapper(parentStepInstance: StepInstance): RowMapper<BranchInstance> {
        return RowMapper { rs, _ ->
            val step = parentStepInstance.step
            // Fails with a NullPointerException if the stored branch name is not among the parent
            // step's branches.
            val branch: ParallelBranch = step.getBranch(rs.getString(BRANCH_NAME))!!
            // getTimestamp returns null for a SQL NULL, so unfinished branches come back with a
            // null end date.
            BranchInstance(parentStepInstance, branch, rs.getString(INITIAL_STEP_NAME), rs.getTimestamp(END_DATE))
        }
    }

    companion object {
        private const val WF_BRANCH_INSTANCE = "WF_BRANCH_INSTANCE"
        private const val PARENT_STEP_INSTANCE_ID = "PARENT_STEP_INSTANCE_ID"
        private const val BRANCH_NAME = "BRANCH_NAME"
        private const val INITIAL_STEP_NAME = "INITIAL_STEP_NAME"
        private const val END_DATE = "END_DATE"
    }

}
