// Stand-in for the runtime model's SubmitAutomation: a step submitting the data set to an integration job.
package com.drarara.mdm.runtime.model.logical.workflow

class SubmitAutomation(
    name: String,
    outgoingTransitions: List<Step.Transition>,
    /** SemQL giving the submitting user. */
    val submitUserExpression: String,
    val integrationJob: String
) : Step(name, outgoingTransitions)
