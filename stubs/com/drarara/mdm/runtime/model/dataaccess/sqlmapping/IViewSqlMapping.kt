// Stand-in for the runtime model's view SQL mapping: how a data-access view is read in SQL.
package com.drarara.mdm.runtime.model.dataaccess.sqlmapping

interface IViewSqlMapping
