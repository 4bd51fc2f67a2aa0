/*
 * Wraps a work item id as a BigInteger. Other Numbers are converted through toLong, which
 * truncates fractions, and toString prints the bare number.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import java.math.BigInteger

data class WorkItemId(val id: BigInteger) {
    constructor(id: Number) : this(
        if (id is BigInteger) id
        else BigInteger.valueOf(id.toLong())
    )

    override fun toString(): String {
        return id.toString()
    }
}
