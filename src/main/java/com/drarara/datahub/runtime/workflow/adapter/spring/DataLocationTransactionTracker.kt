package com.drarara.datahub.runtime.workflow.adapter.spring

import com.drarara.datahub.runtime.workflow.adapter.workitemsexec.TransactionCompletion
import org.slf4j.LoggerFactory
import org.springframework.jdbc.datasource.ConnectionHolder
import org.springframework.jdbc.datasource.lookup.DataSourceLookup
import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException
import org.springframework.transaction.support.TransactionSynchronizationManager
import javax.sql.DataSource

/**
 * This component is responsible for checking if the current Spring transaction is bound to a given Data Location.
 */
class DataLocationTransactionTracker(
    private val dataSourceLookup: DataSourceLookup,
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Checks if the current transaction is bound to a certain Data Location.
     * The DataSource of the given Data Location is looked-up using the [DataSourceLookup].
     * If a [DataSource] is found, it checks if a SQL connection managed in the current [TransactionSynchronizationManager] exists.
     * If yes, the `TransactionCompletion.isCompleted` method implementation indicates if that connection is no longer synchronized with the transaction.
     *
     * If no data source is found for the given Data Location name, `null` is returned.
     */
    fun currentTransaction(dataLocationName: String): TransactionCompletion? {
        // A failed lookup is logged at debug level only and reported as null, meaning no
        // transaction for that data location.
        val dataSource = try {
            dataSourceLookup.getDataSource(dataLocationName)
        } catch (e: DataSourceLookupFailureException) {
            logger.debug("Unable to lookup DataSource of DataLocation '{}'", dataLocationName, e)
            return null
        }

        // Transactional resources are keyed by DataSource. A missing binding, or one that is not a
        // ConnectionHolder, gives null.
        val connectionHolder = TransactionSynchronizationManager.getResource(dataSource!!) as? ConnectionHolder
        // Also null when the holder exists but is no longer synchronized. The returned completion
        // re-reads the flag on each call, so it reports completed once the holder stops being
        // synchronized.
        return connectionHolder
                ?.takeIf { it.isSynchronizedWithTransaction }
                ?.let { TransactionCompletion { ! connectionHolder.isSynchronizedWithTransaction } }
    }
}
