// Stand-in for the platform's SemQLAttributeExpression: the resolved meaning of an attribute
// reference in a SemQL expression.
package com.drarara.platform.language.semql.parsing.attributes

interface SemQLAttributeExpression {
    /** The reference as written in the expression, e.g. StepInstance.WorkflowInstance.Priority. */
    val semQLText: String
}
