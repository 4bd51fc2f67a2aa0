/*
 * Pairs a record summary of the current dataset with an optional per-row chip limit, and produces
 * email HTML by passing both, plus a locale, to the supplied renderer.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummary
import com.drarara.datahub.runtime.workflow.domain.dataset.summary.RootEntityRecordSummaryHtmlRenderer
import com.drarara.datahub.runtime.workflow.domain.email.EmailHtmlContent
import java.util.Locale

data class CurrentDatasetAsChips(
    val rootEntityRecordSummary: RootEntityRecordSummary,
    val maxChipsPerRow: Int?
) {

    /**
     * A null maxChipsPerRow is passed to the renderer unchanged.
     */
    fun renderEmailHtml(
        rootEntityRecordSummaryHtmlRenderer: RootEntityRecordSummaryHtmlRenderer,
        locale: Locale
    ): EmailHtmlContent = rootEntityRecordSummaryHtmlRenderer.renderEmailHtml(rootEntityRecordSummary, maxChipsPerRow, locale)

}
