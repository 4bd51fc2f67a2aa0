// Stand-in for the runtime model's PhysicalModelFactory: builds the physical model (entity tables) of a
// logical model. Its working implementation comes from the host.
package com.drarara.mdm.runtime.model.factory

import com.drarara.mdm.runtime.model.logical.IModel
import com.drarara.mdm.runtime.model.physical.IPhysicalModel

interface PhysicalModelFactory {
    fun createPhysicalModel(model: IModel): IPhysicalModel
}
