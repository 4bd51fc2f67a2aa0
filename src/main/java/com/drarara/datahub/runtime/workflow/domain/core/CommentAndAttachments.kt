package com.drarara.datahub.runtime.workflow.domain.core

/**
 * Comment and attachments set on the [Item] by assignees on Task Start, End, Approval, Rejection.
 */
data class CommentAndAttachments(val comment: String? = null, val attachments: Collection<Attachment>) {

    /**
     * An empty comment string counts the same as no comment.
     */
    val isEmpty: Boolean
        get() = comment.isNullOrEmpty() && attachments.isEmpty()

    companion object {

        fun emptyCommentAndAttachments(): CommentAndAttachments {
            return CommentAndAttachments(null, listOf())
        }

    }

    /**
     * Attachments are compared ignoring order, using size plus containsAll. With duplicates, [a,
     * a, b] equals [a, b, b].
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommentAndAttachments) return false

        if (this.comment != other.comment) return false
        if (this.attachments.size != other.attachments.size) return false
        if (!this.attachments.containsAll(other.attachments)) return false

        return true
    }

    /**
     * Uses only what equals compares regardless of order: the comment and the attachment count.
     */
    override fun hashCode(): Int = 31 * (comment?.hashCode() ?: 0) + attachments.size

}
