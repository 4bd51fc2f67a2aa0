/*
 * Units for a retention period's duration, each mapped to a Calendar field.
 */
package com.drarara.datahub.runtime.workflow.domain.core.definition

enum class RetentionTimeUnit {
    HOURS,
    DAYS,
    MONTHS,
    WEEKS,
    YEARS;
}
