package com.drarara.datahub.runtime.workflow.domain.core.workitem

/**
 * Turns a `when` into an expression, so the compiler requires it to cover every case.
 */
val <T> T.exhaustive: T
    get() = this
