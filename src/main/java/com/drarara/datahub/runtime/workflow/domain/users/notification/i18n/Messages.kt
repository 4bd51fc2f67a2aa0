/*
 * Looks up localized notification texts by key and fills the <name> placeholders in them from a
 * map; the PARAM constants are those placeholder names. Without a bundle symbolic name, texts come
 * straight from the messages bundle in this package. With one, the registered TranslationsService
 * is asked for a customized text first, and the bundle is used, with a warning, when it gives
 * none. The service is shared state set by registerCustomizableTranslation; before that, no custom
 * locales are reported and texts come from the bundle.
 */
package com.drarara.datahub.runtime.workflow.domain.users.notification.i18n

import com.drarara.commons.util.i18n.LocalizationSupport
import com.drarara.commons.util.osgi.OsgiUtil
import com.drarara.mdm.platform.translation.TranslationsService
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

object Messages {
    private val logger: Logger = LoggerFactory.getLogger(Messages::class.java)
    private val localizationSupport = LocalizationSupport(Messages::class.java.getPackage().name + ".messages", Messages::class.java.classLoader)
    /**
     * Stays null until registerCustomizableTranslation is called.
     */
    private var translationService: TranslationsService? = null

    const val PARAM_APPLICATION_TITLE = "applicationTitle"
    const val PARAM_MESSAGE_RECIPIENT = "messageRecipient"
    const val PARAM_WORKFLOW_INSTANCE_ID = "workflowInstanceId"
    const val PARAM_WORKFLOW_DEFINITION_LABEL = "workflowDefinitionLabel"
    const val PARAM_WORKFLOW_DESCRIPTION = "workflowDescription"
    const val PARAM_WORKFLOW_INITIATOR = "workflowInitiator"
    const val PARAM_WORKFLOW_START_DATE = "workflowStartDate"
    const val PARAM_WORKFLOW_DUE_DATE = "workflowDueDate"
    const val PARAM_WORKFLOW_PRIORITY = "workflowPriority"
    const val PARAM_USER_TASK_LABEL = "userTaskLabel"
    const val PARAM_USER_TASK_MAX_DURATION = "userTaskMaxDuration"
    const val PARAM_USER_TASK_ASSIGNEE = "userTaskAssignee"
    const val PARAM_USER_TASK_CANDIDATE_COUNT = "userTaskCandidateCount"
    const val PARAM_REMAINING_DISPLAY_CARD_COUNT = "remainingDisplayCardCount"

    @JvmStatic
    fun registerCustomizableTranslation(service: TranslationsService) {
        Messages.translationService = service
    }

    @JvmStatic
    fun getCustomTranslationLocales(): Set<Locale> {
        return translationService?.translationsLocales ?: emptySet()
    }

    @JvmStatic
    fun getString(key: String, locale: Locale?, messageReplacementMap: Map<String, Any> = emptyMap()): String {
        val bundleName = OsgiUtil.getBundleSymbolicName(Messages::class.java)
        if (bundleName == null) {
            return localizationSupport.getMessage(key, arrayOf(), locale).replace(messageReplacementMap)
        }

        // This is null when no service is registered or the service returns no customized message,
        // and both cases lead to the bundle fallback.
        var result = translationService?.getCustomBackendMessage(bundleName, Messages::class.java.getPackage().name + ".messages", key, locale, arrayOf())
        if (result == null) {
            logger.warn("This Resource Bundle should be customizable")
            result = localizationSupport.getMessage(key, arrayOf(), locale)
        }
        // Placeholders are filled only after the lookup, so custom and bundled texts are filled in
        // the same way.
        return result!!.replace(messageReplacementMap)
    }

    /**
     * Example: "Task <userTaskLabel> is due" with userTaskLabel mapped to "Review" becomes "Task
     * Review is due". Entries are applied in map order, and a placeholder with no entry stays as
     * written.
     */
    private fun String.replace(replacementMap: Map<String, Any>): String {
        var result = this
        for ((key, value) in replacementMap) {
            result = result.replace("<${key}>", value.toString())
        }
        return result
    }
}
