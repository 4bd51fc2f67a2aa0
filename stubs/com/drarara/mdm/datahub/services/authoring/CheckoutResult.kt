// Stand-in for the data hub's CheckoutResult: how many records a checkout copied and how many it
// ignored.
package com.drarara.mdm.datahub.services.authoring

data class CheckoutResult(val checkedoutRecordCount: Long, val ignoredRecordCount: Long)
