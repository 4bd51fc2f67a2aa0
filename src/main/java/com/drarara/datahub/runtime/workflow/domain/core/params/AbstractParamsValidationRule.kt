package com.drarara.datahub.runtime.workflow.domain.core.params

import com.drarara.datahub.runtime.workflow.domain.mimetypes.MimeTypeDetectionService

/**
 * Abstract validation rule implementation providing the common validations for concrete params.
 *
 * @param T the type of the params to validate (that is also subtype of [AbstractParams])
 */
abstract class AbstractParamsValidationRule<T : AbstractParams>(
    /**
     * The MimeTypeDetectionService needed to verify the attachment's MimeType.
     */
    protected open val mimeTypeDetectionService: MimeTypeDetectionService,
    /**
     * @param descriptionSupported the description field supported indicator
     */
    protected open val descriptionSupported: Boolean,
    /**
     * @param commentSupported the comment field supported indicator
     */
    protected open val commentSupported: Boolean,
    /**
     * @param commentRequired the comment field required indicator
     */
    protected open val commentRequired: Boolean,
    /**
     * @param prioritySupported the priority field supported indicator
     */
    protected open val prioritySupported: Boolean,
    /**
     * @param dueDateSupported the due date field supported indicator
     */
    protected open val dueDateSupported: Boolean,
    /**
     * @param dueDateRequired the due date field required indicator
     */
    protected open val dueDateRequired: Boolean,
    /**
     * @param attachmentsSupported the attachments field supported indicator
     */
    protected open val attachmentsSupported: Boolean,
    /**
     * @param attachmentsRequired the attachments field required indicator
     */
    protected open val attachmentsRequired: Boolean,
    /**
     * @param attachmentsMimeTypes the attachments field supported types
     */
    protected open val attachmentsMimeTypes: Collection<String>,
    /**
     * @param attachmentsMaxFileSize the attachments field max file size
     */
    protected open val attachmentsMaxFileSize: Int?,
    /**
     * @param attachmentsMaxFileCount the attachments field max file count
     */
    protected open val attachmentsMaxFileCount: Int?,
    /**
     * @param nextTaskAssigneeSupported the next task assignee field supported indicator
     */
    protected open val nextTaskAssigneeSupported: Boolean,
    /**
     * @param nextTaskAssigneeRequired the next task assignee field required indicator
     */
    protected open val nextTaskAssigneeRequired: Boolean
) {
    companion object {
        private const val ANY_MIME_TYPE = "*"
    }

    /**
     * Validates the params.
     *
     * @param params the params to validate
     *
     * @return the [ParamsValidationResult]
     */
    open fun validate(params: T): ParamsValidationResult =
        ParamsValidationResult(errorMessages = initErrorMessages(params = params))

    /**
     * Every check runs rather than stopping at the first failure, and messages keep this order:
     * description, comment, priority, due date, attachments, next task assignee.
     */
    private fun initErrorMessages(params: AbstractParams): List<String> {
        val errorMessages = mutableListOf<String>()
        errorMessages.addAll(validateDescription(params = params))
        errorMessages.addAll(validateComment(params = params))
        errorMessages.addAll(validatePriority(params = params))
        errorMessages.addAll(validateDueDate(params = params))
        errorMessages.addAll(validateAttachments(params = params))
        errorMessages.addAll(validateNextTaskAssignee(params = params))
        return errorMessages
    }

    private fun validateDescription(params: AbstractParams): List<String> {
        val errorMessages: MutableList<String> = mutableListOf()
        if (!descriptionSupported) {
            params.description?.also {
                // A null or empty description is treated as absent, so it passes even when
                // descriptions are unsupported.
                if (!it.isNullOrEmpty()) {
                    errorMessages.add("DescriptionNotSupported")
                }
            }
        }
        return errorMessages
    }

    /**
     * A non-empty comment that is unsupported returns only CommentNotSupported and skips the
     * required check. For the required check, an empty comment counts as missing.
     */
    private fun validateComment(params: AbstractParams): List<String> {
        val errorMessages: MutableList<String> = mutableListOf()
        if (!commentSupported) {
            params.commentAndAttachments.comment?.also {
                if (!it.isNullOrEmpty()) {
                    errorMessages.add("CommentNotSupported")
                    return errorMessages
                }
            }
        }
        if (commentRequired) {
            params.commentAndAttachments.comment?.also {
                if (!it.isNullOrEmpty()) {
                    return errorMessages
                }
            }
            errorMessages.add("CommentRequired")
        }
        return errorMessages
    }

    private fun validatePriority(params: AbstractParams): List<String> {
        val errorMessages: MutableList<String> = mutableListOf()
        // Any non-null priority counts as provided.
        if (!prioritySupported && params.priority != null) {
            errorMessages.add("PriorityNotSupported")
        }
        return errorMessages
    }

    private fun validateDueDate(params: AbstractParams): List<String> {
        val errorMessages: MutableList<String> = mutableListOf()
        // The else-if yields at most one due date message, with the unsupported case taking
        // precedence.
        if (!dueDateSupported && params.dueDate != null) {
            errorMessages.add("DueDateNotSupported")
        } else if (dueDateRequired && params.dueDate == null) {
            errorMessages.add("DueDateRequired")
        }
        return errorMessages
    }

    private fun validateAttachments(params: AbstractParams): List<String> {
        val errorMessages: MutableList<String> = mutableListOf()
        val attachments = params.commentAndAttachments.attachments
        if (!attachmentsSupported && attachments.isNotEmpty()) {
            errorMessages.add("AttachmentsNotSupported")
        } else if (attachmentsRequired && attachments.isEmpty()) {
            errorMessages.add("AttachmentsRequired")
        }
        // The count limit applies whatever the supported and required flags are. For example, five
        // unsupported attachments with a maximum of 3 give two messages.
        attachmentsMaxFileCount?.also {
            if (attachments.size > it) {
                errorMessages.add("AttachmentMaxFileCountExceeded: ${attachments.size} (max: $it)")
            }
        }
        // An empty list or the wildcard means any MIME type is accepted
        val supportedMimeTypes =
            attachmentsMimeTypes
                .takeIf { it.isNotEmpty() && !it.contains(ANY_MIME_TYPE) }

        // A null value here means no type filtering. The type is detected from each attachment's
        // content, not from its file name.
        val attachmentsWithUnsupportedType =
            supportedMimeTypes?.run {
                attachments.filter {
                    !contains(mimeTypeDetectionService.detectMimeType(it.content))
                }
            } ?: emptyList()
        // Detection runs again to build the message, so it is called twice for each rejected
        // attachment.
        if (attachmentsWithUnsupportedType.isNotEmpty()) {
            errorMessages.add(
                "AttachmentMimeTypesNotSupported: ${
                    attachmentsWithUnsupportedType.map { "${it.fileName} : ${mimeTypeDetectionService.detectMimeType(it.content)}" }
                }"
            )
        }
        // The limit is in KB. A limit of 2 gives 2048 bytes, and the comparison is strict, so a
        // file of exactly 2048 bytes passes. A 3000-byte file is reported as "2.93KB".
        val attachmentsWithMaxFileSizeExceeded =
            attachmentsMaxFileSize
                ?.let(::kBytesToBytes)
                ?.let { fileSize ->
                    attachments.filter {
                        it.content.size > fileSize
                    }
                } ?: emptyList()
        if (attachmentsWithMaxFileSizeExceeded.isNotEmpty()) {
            errorMessages.add(
                "AttachmentMaxFileSizeExceeded: ${
                    attachmentsWithMaxFileSizeExceeded.map { "${it.fileName} : ${format(bytesToKBytes(it.content.size))}KB" }
                } (max: ${attachmentsMaxFileSize}KB)"
            )
        }
        return errorMessages
    }

    private fun validateNextTaskAssignee(params: AbstractParams): List<String> {
        val errorMessages: MutableList<String> = mutableListOf()
        if (!nextTaskAssigneeSupported) {
            // Only an assignee with a non-empty username counts as provided here. Note that the
            // required check below tests only whether the assignee is non-null.
            params.nextTaskAssignee?.username?.also {
                if (!it.isNullOrEmpty()) {
                    errorMessages.add("NextTaskAssigneeNotSupported")
                    return errorMessages
                }
            }
        }
        if (nextTaskAssigneeRequired && params.nextTaskAssignee == null) {
            errorMessages.add("NextTaskAssigneeRequired")
        }
        return errorMessages
    }

    /**
     * Int arithmetic, so values above 2,097,151 KB wrap around.
     */
    private fun kBytesToBytes(kBytes: Int): Int = kBytes * 1024

    private fun bytesToKBytes(bytes: Int): Double = bytes.toDouble() / 1024

    /**
     * Uses the default locale, so the decimal separator may be a comma. For example, 2.9296875
     * gives "2.93".
     */
    private fun format(value: Double, decimals: Int = 2): String = "%.${decimals}f".format(value)

    /**
     * Represents the result of a params validation. If the result is valid, the list of messages is empty.
     */
    data class ParamsValidationResult(val errorMessages: Collection<String>)
}
