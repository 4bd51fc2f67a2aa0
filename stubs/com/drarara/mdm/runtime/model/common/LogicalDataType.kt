// Stand-in for the runtime model's LogicalDataType: the logical type of an attribute or of a SemQL value.
package com.drarara.mdm.runtime.model.common

enum class LogicalDataType {
    BINARY,
    BOOLEAN,
    BYTE_INTEGER,
    DATE,
    DECIMAL,
    INTEGER,
    LONG_INTEGER,
    LONG_TEXT,
    SHORT_INTEGER,
    STRING,
    TIMESTAMP,
    UUID
}
