/*
 * Immutable snapshot of one notification server, including its plugin id and properties.
 */
package com.drarara.datahub.runtime.workflow.adapter.javamail

import java.util.UUID

data class NotificationServerData(
  val id: UUID,
  val name: String,
  val serverPluginId: String,
  val properties: Map<String, String>
)
