// Stand-ins for the platform's workflow step relationship mappers. They join step instance views on
// the attributes ID, WorkflowInstanceID, ParentStepID, ParentBranchName and StepIndex, each read
// through the mapper of its own view.
package com.drarara.platform.language.semql.model.sqlmapping

/**
 * Workflow instance (left) to its top-level steps (right): the steps of the instance that have no
 * parent step.
 */
object RootStepRelationshipSqlMapper : RelationshipSqlMapper

/**
 * Previous step (left) of a step (right): same workflow instance, same parent step and branch, and
 * the step index just before.
 */
object PreviousStepRelationshipSqlMapper : RelationshipSqlMapper

/**
 * Next step (left) of a step (right): same workflow instance, same parent step and branch, and the
 * step index just after.
 */
object NextStepRelationshipSqlMapper : RelationshipSqlMapper
