package com.drarara.datahub.runtime.workflow.domain.dataset.summary

/**
 * Represents a Display Card to be surfaced in a task
 * (such as a Step Instance for a manual (human) step).
 */
class RecordDisplayCard(
   val id: String,
   /** Display Card Primary Text */
   val primaryText: String? = null,
   /** Display Card Secondary Text */
   val secondaryText: String? = null,
   /** If available: the URL of the primary image to display */
   val imageUrl: String? = null,
   /**
    * If available: the binary content of the primary image to display.
    */
   val imageContent: ByteArray? = null,

   val imageMode: ImageMode = ImageMode.FIT,

   val imageAlign: ImageAlign = ImageAlign.MIDDLE_CENTER,
) {
    /**
     * The id, image mode and align are left out. A ByteArray prints as a type and hash, never its
     * bytes.
     */
    override fun toString(): String {
        return "${javaClass.simpleName}(primaryText=$primaryText, secondaryText=$secondaryText, imageUrl=$imageUrl, imageContent=$imageContent)"
    }

    /**
     * Constant names must match the model's image mode names. The summarizer maps them with
     * valueOf, which throws on any unknown name.
     */
    enum class ImageMode {
        FIT,
        STRETCH,
        NO_SCALE,
        FILL,
        CONTAIN,
    }

    /**
     * Constant names must match the model's align names, mapped by valueOf in the summarizer.
     */
    enum class ImageAlign {
        BOTTOM_CENTER,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        MIDDLE_CENTER,
        MIDDLE_LEFT,
        MIDDLE_RIGHT,
        TOP_CENTER,
        TOP_LEFT,
        TOP_RIGHT,
    }
}
