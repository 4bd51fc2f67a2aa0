// Stand-in for the runtime model's IBuiltInColumnAttribute: a built-in (system) column attribute such as
// LoadID/B_LOADID. It adds nothing to IColumnAttribute.
package com.drarara.mdm.runtime.model.builtin

import com.drarara.mdm.runtime.model.common.IColumnAttribute

interface IBuiltInColumnAttribute : IColumnAttribute
