// Stand-in for the data hub's StoredProcedureExecutorFactory: gives the procedure executor of a data
// location.
package com.drarara.mdm.datahub.infra.jdbc

import com.drarara.mdm.core.domain.DataLocationName

interface StoredProcedureExecutorFactory {
    fun createStoredProcedureExecutor(name: DataLocationName): StoredProcedureExecutor
}
