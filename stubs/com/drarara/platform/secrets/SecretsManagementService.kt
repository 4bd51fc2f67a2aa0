// Stand-in for the platform's SecretsManagementService: the secret store. The module only hands it to
// NotificationServerSetupInfoFactory and calls nothing on it.
package com.drarara.platform.secrets

interface SecretsManagementService
