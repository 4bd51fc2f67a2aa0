/*
 * Carries a file's name, bytes and optional MIME type. Equality and hashing use only the id, which
 * defaults to a random UUID, so content never affects comparison.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import java.util.UUID

data class Attachment(val id: String = UUID.randomUUID().toString(), val fileName: String, val content: ByteArray, val mimeType: String? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Attachment) return false

        if (this.id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
