// Stand-in for the runtime model's PhysicalDataType: the database column type of an attribute.
package com.drarara.mdm.runtime.model.dbschema.datatype

enum class PhysicalDataType {
    NUMBER,
    VARCHAR,
    CLOB,
    BLOB,
    DATE,
    TIMESTAMP,
    BOOLEAN,
    UUID
}
