// Stand-in for the runtime model's ImageSourceType: whether a display-card image value is a URL or
// binary content.
package com.drarara.mdm.runtime.model.logical

enum class ImageSourceType {
    URL,
    BINARY
}
