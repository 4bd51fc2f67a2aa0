/*
 * Captures a throwable as two plain strings, its message and its printed stack trace, through the
 * companion factory from.
 */
package com.drarara.datahub.runtime.workflow.domain.core.workitem

import java.io.PrintWriter
import java.io.StringWriter

data class FailureDescriptor(
    val exceptionMessage: String,
    val exceptionStackTrace: String
) {
    companion object {
        fun from(throwable: Throwable): FailureDescriptor {
            // A null message becomes an empty string, so exceptionMessage is never null.
            return FailureDescriptor(throwable.message ?: "", getStackTrace(throwable))
        }

        private fun getStackTrace(throwable: Throwable): String {
            val stringWriter = StringWriter()
            val printWriter = PrintWriter(stringWriter)

            // printStackTrace writes the full printed trace, including causes, into the
            // StringWriter.
            throwable.printStackTrace(printWriter)

            return stringWriter.toString()
        }
    }
}
