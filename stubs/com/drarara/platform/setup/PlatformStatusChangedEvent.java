// Stand-in for the platform's PlatformStatusChangedEvent: carries the status the platform just moved to.
package com.drarara.platform.setup;

public class PlatformStatusChangedEvent {

    private final PlatformStatus newStatus;

    public PlatformStatusChangedEvent(PlatformStatus newStatus) {
        this.newStatus = newStatus;
    }

    public PlatformStatus getNewStatus() {
        return newStatus;
    }
}
