/*
 * Renders a record summary as an HTML table fragment for an email and gathers the inline image
 * attachments that fragment refers to. renderEmailHtml creates one empty attachment list, and the
 * private extension renderers add to it while they build rows and cards; the returned
 * EmailHtmlContent carries both the body and that filled list. Preview cards are chunked into
 * table rows, each card pairs an image cell from createImage with two truncated text lines, and
 * the last row may end with a count of records not shown. Conditional comments give mso clients
 * separate markup from other clients.
 */
package com.drarara.datahub.runtime.workflow.domain.dataset.summary

import com.drarara.datahub.runtime.workflow.domain.email.EmailConfigurationService
import com.drarara.datahub.runtime.workflow.domain.email.EmailHtmlContent
import com.drarara.datahub.runtime.workflow.domain.email.EmailMessage.EmailAttachment
import com.drarara.datahub.runtime.workflow.domain.users.notification.i18n.Messages
import org.apache.commons.text.StringEscapeUtils
import java.util.Locale
import java.util.UUID

/**
 * Uses emailConfigurationService only to load the bytes of built-in library images for
 * createImage.
 */
class RootEntityRecordSummaryHtmlRenderer(
    private val emailConfigurationService: EmailConfigurationService
) {

    companion object {
        /**
         * Width strings become the max-width of each card's text lines, chosen in the summary's
         * toHtml from the record count and the per-row limit.
         */
        private const val DISPLAY_CARD_MAX_WIDTH = "400px"
        private const val DISPLAY_CARD_MED_WIDTH = "160px"
        private const val DISPLAY_CARD_MIN_WIDTH = "130px"
        /**
         * Side length in pixels of the card image or avatar; the surrounding image cell is 10
         * wider, so its width attribute is 42.
         */
        private const val DISPLAY_CARD_IMAGE_HEIGHT_WIDTH = 32
        private const val BUILTIN_IMAGE_URL_PREFIX = "images://"
        private const val DEFAULT_COLOR = "#0058a0"
        /**
         * Prepended to message keys, so the keys read by Messages.getString look like
         * NotificationMessage_display_card_more.
         */
        private const val MESSAGE_KEY_PREFIX = "NotificationMessage_"
    }

    /**
     * Converts this record summary to HTML for email.
     *
     * @param maxRecordPerRowCount The maximum number of records per row in the email in case of multiple records. `null` means no maximum
     * @param locale The locale used to translate the email
     */
    fun renderEmailHtml(
        rootEntityRecordSummary: RootEntityRecordSummary,
        maxRecordPerRowCount: Int? = null,
        locale: Locale
    ): EmailHtmlContent {

        // The attachment list is filled as a side effect while the body string is built, so every
        // CID written into an img tag has a matching entry by the time EmailHtmlContent is
        // created.
        val attachments = mutableListOf<EmailAttachment>()

        // When recordCount is zero or negative, the body is an empty string and the attachment
        // list stays empty.
        return EmailHtmlContent(
            body = if (rootEntityRecordSummary.recordCount > 0) {
                """
                <table style="width: unset; vertical-align: middle" border="0" cellpadding="0" cellspacing="0">
                    ${rootEntityRecordSummary.toHtml(maxRecordPerRowCount, locale, attachments)}
                </table>
                """.trimIndent()
            } else {
                ""
            },
            attachments = attachments
        )


    }

    /**
     * Returns only the concatenated tr rows; renderEmailHtml supplies the enclosing table.
     */
    private fun RootEntityRecordSummary.toHtml(maxRecordPerRowCount: Int?,
                                               locale: Locale,
                                               attachments: MutableList<EmailAttachment>
    ): String {

        // Fewer cards per row allow wider text: 2 records with a limit of 1 give 400px, 5 records
        // with a limit of 2 give 160px, and 5 records with no limit give 130px.
        val displayCardWidth = when {
            recordCount == 1 -> DISPLAY_CARD_MAX_WIDTH
            recordCount == 2 -> {
                if (maxRecordPerRowCount == 1) {
                    DISPLAY_CARD_MAX_WIDTH
                } else {
                    DISPLAY_CARD_MED_WIDTH
                }
            }

            else -> {
                if (maxRecordPerRowCount==1){
                    DISPLAY_CARD_MAX_WIDTH
                } else if (maxRecordPerRowCount==2){
                    DISPLAY_CARD_MED_WIDTH
                } else {
                    DISPLAY_CARD_MIN_WIDTH
                }
            }
        }

        // Records counted in the summary but absent from the preview, e.g. recordCount 7 with 3
        // preview cards gives 4; a zero or negative result adds no extra cell.
        val otherDisplayCardsCount = recordCount - preview.size

        // A null limit puts all cards in one row by chunking at Int.MAX_VALUE; chunked throws
        // IllegalArgumentException for a limit of zero or less, and an empty preview yields no
        // rows, so no count cell either.
        val displayCardRows = preview.chunked(maxRecordPerRowCount ?: Int.MAX_VALUE)

        return displayCardRows.mapIndexed { rowIndex, recordDisplayCards ->

            val isLastRow = rowIndex == (displayCardRows.size - 1)

            // Only the last row gets the count cell, so it sits after the final card; the message
            // receives the remaining count under the parameter remainingDisplayCardCount.
            val otherDisplayCards =
                if (isLastRow && otherDisplayCardsCount > 0) {
                    otherDisplayCards(
                        Messages.getString(
                            "${MESSAGE_KEY_PREFIX}display_card_more",
                            locale,
                            mapOf("remainingDisplayCardCount" to (recordCount - preview.size))
                        )
                    )
                } else {
                    ""
                }

            "<tr>${recordDisplayCards.toHtmlRow(attachments, displayCardWidth)}$otherDisplayCards</tr>"
        }.joinToString("")
    }

    /**
     * Converts this display card to HTML for email.
     */
    private fun RecordDisplayCard.toHtml(displayCardWidth: String, emailAttachments: MutableList<EmailAttachment>): String {

        // Each card is a rounded pill: an image cell, with 3px vertical padding outside mso and
        // 0px inside, then a cell with primary and secondary text, both escaped, cut with an
        // ellipsis at displayCardWidth and repeated in full in the title attribute.
        return """
        <td style="padding-right: 10px; padding-top:10px">
            <table style="width: unset; vertical-align: middle" border="0" cellpadding="0" cellspacing="0">
                <tr style="width: unset; vertical-align: middle; background-color: #dededf">
                    <!--[if !mso]> <!---->
                    <td width="${DISPLAY_CARD_IMAGE_HEIGHT_WIDTH + 10}" style="text-align: center; padding-top: 3px; padding-bottom: 3px; border-top-left-radius: 20px; border-bottom-left-radius: 20px; border-left: 1px solid rgba(189,189,189,0.85); border-top: 1px solid rgba(189,189,189,0.85); border-bottom: 1px solid rgba(189,189,189,0.85);">
                    <!-- <![endif]-->
                    <!--[if mso]>
                    <td width="${DISPLAY_CARD_IMAGE_HEIGHT_WIDTH + 10}" style="text-align: center; padding-top: 0px; padding-bottom: 0px; border-top-left-radius: 20px; border-bottom-left-radius: 20px; border-left: 1px solid rgba(189,189,189,0.85); border-top: 1px solid rgba(189,189,189,0.85); border-bottom: 1px solid rgba(189,189,189,0.85);">
                    <![endif]-->
                        ${createImage(this, emailAttachments)}
                    </td>
                    <td style="width: unset; vertical-align: middle; border-top-right-radius: 20px; border-bottom-right-radius: 20px; border-top: 1px solid rgba(189,189,189,0.85); border-right: 1px solid rgba(189,189,189,0.85); border-bottom: 1px solid rgba(189,189,189,0.85);">
                        <table style="width: unset; vertical-align: middle; mso-line-height-rule:exactly; line-height: 13px;">
                            <tr style="width: unset; mso-line-height-rule:exactly; line-height: 13px;"><td style="font-size: 12px; padding-right: 10px;"><div title="${primaryText.escapeHtml()}" style="max-width: $displayCardWidth; text-overflow: ellipsis; overflow: hidden; white-space: nowrap;">${primaryText.escapeHtml()}</div></td></tr>
                            <tr style="width: unset; mso-line-height-rule:exactly; line-height: 13px;"><td style="font-size: 12px; padding-right: 10px; color: #6e6e6e;"><div title="${secondaryText.escapeHtml()}" style="max-width: $displayCardWidth; text-overflow: ellipsis; overflow: hidden; white-space: nowrap;">${secondaryText.escapeHtml()}</div></td></tr>
                        </table>
                    </td>
                </tr>
            </table>
        </td>
        """.trimIndent()
    }

    /**
     * Joins the cards of one row with no separator; the arguments are passed to the card renderer
     * in reverse order.
     */
    private fun List<RecordDisplayCard>.toHtmlRow(
        emailAttachments: MutableList<EmailAttachment>,
        displayCardWidth: String
        ): String =
        joinToString("") { it.toHtml(displayCardWidth, emailAttachments) }


    /**
     * Renders the cell showing the number of records not displayed as cards.
     */
    private fun otherDisplayCards(message: String): String {
        // Draws a rounded cell 38px high, matching the card height, holding the already translated
        // message as given.
        return """
        <td style="padding-top:10px">
            <table style="width: unset; vertical-align: middle" border="0" cellpadding="0" cellspacing="0">
                <tr style="width: unset; vertical-align: middle; background-color: #dededf">
                    <td height="38" style="font-size: 12px; text-align: center; padding-left: 5px; padding-right: 5px; border-radius: 50px; border: 1px solid rgba(189,189,189,0.85)">
                        $message
                    </td>
                </tr>
            </table>
        </td>
        """.trimIndent()
    }

    /**
     * @param card the data of the DisplayCard
     * @param emailAttachments the email attachment list to which the image should be added if it is an attachment image
     */
    private fun createImage(card: RecordDisplayCard, emailAttachments: MutableList<EmailAttachment>): String {

        // Shared by every image and avatar so they all stay 32px circles; object-fit and
        // object-position come from the card's image mode and alignment.
        val commonImageStyle = """
            display: inline;
            height: ${DISPLAY_CARD_IMAGE_HEIGHT_WIDTH}px;
            width: ${DISPLAY_CARD_IMAGE_HEIGHT_WIDTH}px;
            max-width: ${DISPLAY_CARD_IMAGE_HEIGHT_WIDTH}px !important;
            font-size: 18px;
            align-items: center;
            text-align: center;
            vertical-align: middle;
            border-radius: 50%;
            border: 1px solid rgba(189,189,189,0.85);
            object-fit: ${card.imageMode.html()};
            object-position: ${card.imageAlign.html()};
            background-color: white;
            """.trimIndent()

        // Embedded image content wins over a URL; it is attached under the card id as CID, which
        // the img src then references as cid:id.
        return if (card.imageContent != null) {
            // if there is an image content, we rely on the inline attachment of the email client
            emailAttachments.add(EmailAttachment(cid = card.id, data = card.imageContent))
            """
            <img 
                src="cid:${card.id}"
                height="${DISPLAY_CARD_IMAGE_HEIGHT_WIDTH}" 
                style="$commonImageStyle"
            />
            """.trimIndent()
        } else if (card.imageUrl != null) {
            // Built-in images are loaded and attached under a fresh CID; any other URL is escaped
            // and put directly in src for the mail client to fetch.
            if (card.imageUrl.isBuiltIn()) {
                // if the image is built in, the image shall be retrieved in a specific file library
                // we must attach that image to the email.
                // A CID will be used to inline the image in the email
                val libAndRes = card.imageUrl.removePrefix(BUILTIN_IMAGE_URL_PREFIX)
                    .split("/", limit = 2)
                if (libAndRes.size < 2) {
                    return createFallbackAvatarHtml(card, commonImageStyle)
                }
                val (libName, resName) = libAndRes
                // A random CID is used because the card id may already be taken by another card's
                // attachment or may repeat across cards.
                val attachmentCid = UUID.randomUUID().toString()
                // An empty byte array counts as no image, which leads to the fallback avatar
                // instead of an empty attachment.
                val imageContent = emailConfigurationService.getImageContent(libName, resName).takeIf {
                    it.isNotEmpty()
                }
                return if (imageContent != null) {
                    emailAttachments.add(EmailAttachment(cid = attachmentCid, data = imageContent))
                    """
                <img 
                    src="cid:${attachmentCid}"
                    height="${DISPLAY_CARD_IMAGE_HEIGHT_WIDTH}" 
                    style="$commonImageStyle"
                />
                """.trimIndent()
                } else {
                    createFallbackAvatarHtml(card, commonImageStyle)
                }
            } else {
                """
                    <img 
                        src="${card.imageUrl.escapeHtml()}" 
                        height="${DISPLAY_CARD_IMAGE_HEIGHT_WIDTH}" 
                        style="$commonImageStyle"
                    />
                    """.trimIndent()
            }

        } else {
            // Cards with neither content nor URL get the letter avatar.
            createFallbackAvatarHtml(card, commonImageStyle)
        }

    }

    /**
     * Builds a colored circle with the initial: a block div for non-mso clients, where the later
     * display and background declarations override the shared inline and white ones, and a
     * single-cell table for mso clients.
     */
    private fun createFallbackAvatarHtml(
        card: RecordDisplayCard,
        commonImageStyle: String
    ): String {
        // Uppercased first character of the primary text, e.g. "delta" gives "D"; a null or empty
        // text leaves the circle blank.
        val firstLetter = card.primaryText?.firstOrNull()?.toString()?.uppercase() ?: ""

        // A simple div for regular email clients, a table for mso (outlook) email clients

        return """
            <!--[if !mso]> <!---->
            <div
                style="$commonImageStyle
                       display: block;
                       margin: auto;
                       background-color: $DEFAULT_COLOR;
                       line-height: 1.8;
                       color: white;
                       "
                >
                $firstLetter
            </div>
            <!-- <![endif]-->
            <!--[if mso]>
                <table>
                    <tr><td height="$DISPLAY_CARD_IMAGE_HEIGHT_WIDTH"
                            width="$DISPLAY_CARD_IMAGE_HEIGHT_WIDTH"
                            style="$commonImageStyle
                                   background-color: $DEFAULT_COLOR;
                                   color: white;
                                   "
                        >
                        $firstLetter
                    </td></tr>
                </table>
            <![endif]-->
            """.trimIndent()
    }

    private fun String.isBuiltIn() = startsWith(BUILTIN_IMAGE_URL_PREFIX)

    /**
     * Maps the card's image mode to CSS object-fit values; FIT becomes scale-down, FILL becomes
     * cover and STRETCH becomes fill.
     */
    private fun RecordDisplayCard.ImageMode.html() =
        when (this) {
            RecordDisplayCard.ImageMode.NO_SCALE -> "none"
            RecordDisplayCard.ImageMode.FIT -> "scale-down"
            RecordDisplayCard.ImageMode.CONTAIN -> "contain"
            RecordDisplayCard.ImageMode.FILL -> "cover"
            RecordDisplayCard.ImageMode.STRETCH -> "fill"
        }

    /**
     * CSS object-position takes the horizontal keyword first, so TOP_LEFT becomes "left top".
     */
    private fun RecordDisplayCard.ImageAlign.html() =
        when (this) {
            RecordDisplayCard.ImageAlign.TOP_LEFT -> "left top"
            RecordDisplayCard.ImageAlign.TOP_CENTER -> "center top"
            RecordDisplayCard.ImageAlign.TOP_RIGHT -> "right top"
            RecordDisplayCard.ImageAlign.MIDDLE_LEFT -> "left center"
            RecordDisplayCard.ImageAlign.MIDDLE_CENTER -> "center center"
            RecordDisplayCard.ImageAlign.MIDDLE_RIGHT -> "right center"
            RecordDisplayCard.ImageAlign.BOTTOM_LEFT -> "left bottom"
            RecordDisplayCard.ImageAlign.BOTTOM_CENTER -> "center bottom"
            RecordDisplayCard.ImageAlign.BOTTOM_RIGHT -> "right bottom"
        }

    /**
     * Null becomes an empty string before HTML 4 escaping, so missing texts render blank and
     * characters such as < and " cannot break the markup.
     */
    private fun String?.escapeHtml() = StringEscapeUtils.escapeHtml4(this ?: "")
}
