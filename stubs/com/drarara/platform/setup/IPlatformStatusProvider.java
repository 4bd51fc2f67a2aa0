// Stand-in for the platform's IPlatformStatusProvider: the current platform status and listener
// registration for its changes.
package com.drarara.platform.setup;

/**
 * Implementations must allow a listener to remove itself (or others) while being notified.
 */
public interface IPlatformStatusProvider {

    PlatformStatus getPlatformStatus();

    void addPlatformStatusChangeListener(IPlatformStatusChangedListener listener);

    void removePlatformStatusChangeListener(IPlatformStatusChangedListener listener);
}
