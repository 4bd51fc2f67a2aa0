/*
 * Supplies the next load id by delegating each request to LoadService.nextLoadId.
 */
package com.drarara.datahub.runtime.workflow.adapter.loadid

import com.drarara.datahub.runtime.workflow.domain.loadid.NextLoadIdService
import com.drarara.mdm.core.domain.LoadId
import com.drarara.mdm.datahub.services.load.LoadService

class LoadServiceDelegatingNextLoadIdService(
  private val loadService: LoadService
) : NextLoadIdService {
  override fun nextLoadId(): LoadId = loadService.nextLoadId()
}
