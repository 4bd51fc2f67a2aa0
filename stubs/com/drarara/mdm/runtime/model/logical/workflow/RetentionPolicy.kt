// Stand-in for the runtime model's RetentionPolicy: how long finished workflow instances are kept.
package com.drarara.mdm.runtime.model.logical.workflow

class RetentionPolicy(
    val retentionType: RetentionType,
    /** Required for PERIOD. */
    val duration: Int? = null,
    /** Required for PERIOD. */
    val timeUnit: TimeUnit? = null
) {
    /** Exactly these three constants (an exhaustive `when` relies on it). */
    enum class RetentionType {
        FOREVER,
        NO_RETENTION,
        PERIOD
    }

    enum class TimeUnit {
        HOURS,
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }
}
