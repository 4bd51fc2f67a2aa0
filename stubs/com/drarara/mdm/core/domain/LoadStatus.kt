// Stand-in for the platform's LoadStatus: the status of the integration batch of a data load.
package com.drarara.mdm.core.domain

enum class LoadStatus {
    DONE,
    WARNING,
    RUNNING,
    CANCELED,
    STOPPED,
    ERROR,
    PROCESSING,
    PENDING,
    SCHEDULED,
    SUSPENDED
}
