// Stand-in for the platform's TransactionTemplate helpers executeNonNull and executeWith.
package com.drarara.commons.util.lang

import org.springframework.transaction.TransactionStatus
import org.springframework.transaction.support.TransactionCallback
import org.springframework.transaction.support.TransactionTemplate

/**
 * Runs [action] in this template's transaction and returns its result, which is required non-null:
 * a null result throws IllegalStateException (after the transaction completed).
 */
fun <T> TransactionTemplate.executeNonNull(action: (TransactionStatus) -> T): T =
    execute(TransactionCallback<T> { action(it) })
        ?: throw IllegalStateException("Transaction callback returned null where a non-null result is required")

/**
 * Runs [action] in [template]'s transaction and returns its result, null included.
 */
@Suppress("UNCHECKED_CAST")
fun <T> executeWith(template: TransactionTemplate, action: (TransactionStatus) -> T): T =
    template.execute(TransactionCallback<T> { action(it) }) as T
