// Stand-in for the platform's PlatformStatus: the platform lifecycle state.
package com.drarara.platform.setup

enum class PlatformStatus {
    PLATFORM_STARTING,
    PLATFORM_READY,
    PLATFORM_STOPPING
}
