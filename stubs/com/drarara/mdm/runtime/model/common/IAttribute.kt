// Stand-in for the runtime model's IAttribute: any attribute of an entity or a view, known by its name.
package com.drarara.mdm.runtime.model.common

interface IAttribute {
    val name: String
}
