// Stand-in for the runtime model's IAtomicAttribute: a plain (single-column) user attribute of an entity,
// the primary key included.
package com.drarara.mdm.runtime.model.logical

import com.drarara.mdm.runtime.model.common.IColumnAttribute

interface IAtomicAttribute : IColumnAttribute
