// Stand-in for the runtime model's DeleteAutomation: a step marking records of an entity for deletion.
package com.drarara.mdm.runtime.model.logical.workflow

import com.drarara.mdm.core.domain.EntityName

class DeleteAutomation(
    name: String,
    outgoingTransitions: List<Step.Transition>,
    val entityName: EntityName,
    /** SemQL condition selecting the records; null selects them all. */
    val conditionForDeletion: String? = null,
    val deleteType: DeleteType,
    /** SemQL giving the delete author. */
    val deleteAuthorExpression: String
) : Step(name, outgoingTransitions) {

    /** Passed on by name to the data hub delete service, whose delete types use the same names. */
    enum class DeleteType {
        SOFT_DELETE,
        HARD_DELETE
    }
}
