// Stand-in for the runtime model's DisplayCard: how records of an entity are summarized (SemQL texts on
// the entity's SAFULL view, and an optional image).
package com.drarara.mdm.runtime.model.logical

class DisplayCard(
    val name: String,
    val entity: IEntity,
    val primaryTextExpression: String,
    val secondaryTextExpression: String? = null,
    val primaryImageValue: String? = null,
    val primaryImageValueInterpreter: PropertyValueInterpreter? = null,
    val primaryImageSourceType: ImageSourceType = ImageSourceType.URL,
    val primaryImageMode: ImageMode? = null,
    val primaryImageAlign: ImageAlign? = null
) {
    enum class ImageMode {
        FIT,
        STRETCH,
        NO_SCALE,
        FILL,
        CONTAIN
    }

    enum class ImageAlign {
        BOTTOM_CENTER,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        MIDDLE_CENTER,
        MIDDLE_LEFT,
        MIDDLE_RIGHT,
        TOP_CENTER,
        TOP_LEFT,
        TOP_RIGHT
    }

    override fun toString(): String = "DisplayCard[$name]"
}
