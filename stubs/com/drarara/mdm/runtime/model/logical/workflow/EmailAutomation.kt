// Stand-in for the runtime model's EmailAutomation: a step sending an email to recipients computed from
// SemQL, roles or workflow admins, with custom template parameters.
package com.drarara.mdm.runtime.model.logical.workflow

import com.drarara.mdm.runtime.model.logical.workflow.authoring.RootEntity

class EmailAutomation(
    name: String,
    outgoingTransitions: List<Step.Transition>,
    /** Required for HTML_PREFORMATTED content: an application of the model. */
    val applicationName: String? = null,
    val replyTo: String? = null,
    val senderName: String? = null,
    val to: List<EmailRecipientSource> = emptyList(),
    val recipientMaxCount: Int,
    val customParameters: List<EmailCustomParameter> = emptyList(),
    val subject: String,
    val body: String,
    val contentType: ContentType = ContentType.HTML_PREFORMATTED,
    val failOnError: Boolean = false
) : Step(name, outgoingTransitions) {

    /** The SEMQL_* kinds need semQLExpression, USERS_FROM_ROLE needs role. */
    class EmailRecipientSource(
        val name: String,
        val sourceType: EmailRecipientSourceType,
        val semQLExpression: String? = null,
        val role: String? = null
    )

    /** SEMQL needs semQLExpression; CURRENT_DATASET_AS_CHIPS needs rootEntity, maxRecordCount and maxChipsPerRow. */
    class EmailCustomParameter(
        val name: String,
        val parameterType: EmailCustomParameterType,
        val semQLExpression: String? = null,
        val rootEntity: RootEntity? = null,
        val maxRecordCount: Int? = null,
        val maxChipsPerRow: Int? = null
    )

    enum class ContentType {
        HTML_PREFORMATTED,
        HTML_RAW
    }
}
