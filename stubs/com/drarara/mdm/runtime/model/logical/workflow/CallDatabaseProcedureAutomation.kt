// Stand-in for the runtime model's CallDatabaseProcedureAutomation: a step calling a model SQL procedure
// with arguments computed from SemQL.
package com.drarara.mdm.runtime.model.logical.workflow

class CallDatabaseProcedureAutomation(
    name: String,
    outgoingTransitions: List<Step.Transition>,
    /** The name of a model SQL function. */
    val procedureName: String,
    val procedureArguments: List<ProcedureArgument> = emptyList()
) : Step(name, outgoingTransitions) {

    class ProcedureArgument(
        val name: String,
        val semqlExpression: String? = null
    )
}
