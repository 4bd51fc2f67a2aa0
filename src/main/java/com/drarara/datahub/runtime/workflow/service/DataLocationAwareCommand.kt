/*
 * Holds the data location name a command targets, open for subclasses to override.
 */
package com.drarara.datahub.runtime.workflow.service

open class DataLocationAwareCommand(open val dataLocationName: String) {
}
