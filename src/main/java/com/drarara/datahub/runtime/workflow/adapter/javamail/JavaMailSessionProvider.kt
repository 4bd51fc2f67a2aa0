package com.drarara.datahub.runtime.workflow.adapter.javamail

import jakarta.mail.Session
import java.util.Properties

/**
 * The type Java mail session provider.
 */
class JavaMailSessionProvider {
    /**
     * Gets instance.
     *
     * @param properties the properties
     * @return the instance
     */
    fun getInstance(properties: Properties): Session {
        // Returns a new, unshared session built from these properties on every call.
        return Session.getInstance(properties)
    }
}
