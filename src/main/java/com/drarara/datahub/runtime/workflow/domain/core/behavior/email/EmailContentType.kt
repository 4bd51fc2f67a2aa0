/*
 * Enumerates the two HTML content types an email can use.
 */
package com.drarara.datahub.runtime.workflow.domain.core.behavior.email

enum class EmailContentType {
    HTML_PREFORMATTED,
    HTML_RAW
}
