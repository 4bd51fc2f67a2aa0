// Stand-in for the data hub's DeletionService: marks the records of a delete scope for deletion.
package com.drarara.mdm.datahub.services.delete

interface DeletionService {
    fun markForDeletion(scope: DeleteScope, type: DeleteType, author: String)
}
