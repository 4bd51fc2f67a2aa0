// Stand-in for the data hub's GoldenAuthoringCheckoutService: copies the golden records matching a
// condition into a load (data set).
package com.drarara.mdm.datahub.services.authoring

import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.datahub.dataaccess.ConditionalRecordIDList
import com.drarara.mdm.datahub.dataaccess.DataAccessContext

interface GoldenAuthoringCheckoutService {
    fun checkoutRecords(context: DataAccessContext, loadId: LoadId, records: ConditionalRecordIDList, user: String): CheckoutResult
}
