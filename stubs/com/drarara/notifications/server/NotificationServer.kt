// Stand-in for the platform's notification server base type: a server instance of a notification
// plugin, configured once through setUp.
package com.drarara.notifications.server

abstract class NotificationServer {

    abstract fun setUp(setupInfo: NotificationServerSetupInfo)
}
