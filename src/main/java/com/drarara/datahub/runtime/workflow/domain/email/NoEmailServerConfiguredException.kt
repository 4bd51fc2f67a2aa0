package com.drarara.datahub.runtime.workflow.domain.email

/**
 * No default SMTP notification server is configured, so no email can be sent.
 */
class NoEmailServerConfiguredException(message: String) : RuntimeException(message)
