/*
 * Wraps the server base URL string in its own type.
 */
package com.drarara.datahub.runtime.workflow.domain.email

data class ServerBaseUrl (val url: String)
