// Stand-in for the platform's notification server setup info: the configuration of a server of a
// notification plugin (its name/value properties).
package com.drarara.notifications.server

class NotificationServerSetupInfo(val pluginId: String, val properties: Map<String, String>)
