// Stand-in for the runtime model's EmailRecipientSourceType: the kinds of email recipient sources.
// Exactly these four constants (an exhaustive `when` relies on it).
package com.drarara.mdm.runtime.model.logical.workflow

enum class EmailRecipientSourceType {
    SEMQL_EMAILS,
    SEMQL_USERNAMES,
    USERS_FROM_ROLE,
    WORKFLOW_ADMINS
}
