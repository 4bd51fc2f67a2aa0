/*
 * Immutable holder for an optional data location name, null by default.
 */
package com.drarara.datahub.runtime.workflow.domain.dloc

data class DataLocationContext(val dataLocationName: String? = null)
