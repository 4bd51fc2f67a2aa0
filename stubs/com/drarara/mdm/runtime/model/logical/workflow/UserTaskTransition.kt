// Stand-in for the runtime model's UserTaskTransition: a way to complete a user task, with its completion
// behavior, its completion parameters and the role required to take it.
package com.drarara.mdm.runtime.model.logical.workflow

class UserTaskTransition(
    name: String,
    targetStepName: String,
    val completionBehavior: CompletionBehavior = CompletionBehavior.KEEP_DATA,
    val completionParamsDefinition: CompletionParamsDefinition = CompletionParamsDefinition(),
    /** Null means anyone may take this transition. */
    val requiredRole: String? = null
) : Step.Transition(name, targetStepName)
