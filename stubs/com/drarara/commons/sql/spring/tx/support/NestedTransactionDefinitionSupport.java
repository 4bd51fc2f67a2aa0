// Stand-in for the platform's NestedTransactionDefinitionSupport: the propagation to use for a
// transaction that must be undoable on its own inside an outer one, by database type.
package com.drarara.commons.sql.spring.tx.support;

import com.drarara.commons.sql.meta.DBType;
import org.springframework.transaction.TransactionDefinition;

/**
 * NESTED (a savepoint inside the current transaction, or a new transaction when there is none)
 * where the database supports savepoints; REQUIRED otherwise (Snowflake has no savepoints).
 */
public class NestedTransactionDefinitionSupport {

    private final DBType dbType;

    public NestedTransactionDefinitionSupport(DBType dbType) {
        this.dbType = dbType;
    }

    public int getPropagationBehavior() {
        return dbType == DBType.SNOWFLAKE
                ? TransactionDefinition.PROPAGATION_REQUIRED
                : TransactionDefinition.PROPAGATION_NESTED;
    }
}
