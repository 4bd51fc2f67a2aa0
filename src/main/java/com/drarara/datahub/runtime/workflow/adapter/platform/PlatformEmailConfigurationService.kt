/*
 * Gives the workflow email domain the settings it needs from platform services. It reads the
 * application title and logo of the data location bound to the current thread from that location's
 * logical model, the server base URL from the preference store, and image bytes from the image
 * repository. The model and image reads run through doInTransaction, so callers can use them
 * whether or not a transaction is already open. The base URL read runs without any transaction
 * handling.
 */
package com.drarara.datahub.runtime.workflow.adapter.platform

import com.drarara.commons.util.lang.executeWith
import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.email.EmailConfigurationService
import com.drarara.datahub.runtime.workflow.domain.email.MdmAppPreferences
import com.drarara.datahub.runtime.workflow.domain.email.ServerBaseUrl
import com.drarara.mdm.core.domain.DataLocationName
import com.drarara.mdm.datahub.infra.DataLocationLogicalModelProvider
import com.drarara.mdm.platform.images.ImageRepository
import com.drarara.platform.infra.data.PreferenceStoreProvider
import org.slf4j.LoggerFactory
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionSynchronizationManager
import org.springframework.transaction.support.TransactionTemplate

class PlatformEmailConfigurationService(
     private val transactionManager: PlatformTransactionManager,
     private val logicalModelProvider: DataLocationLogicalModelProvider,
     private val preferenceStoreProvider: PreferenceStoreProvider,
     private val imageRepository: ImageRepository
) : EmailConfigurationService {

    private val logger = LoggerFactory.getLogger(this.javaClass)

    override fun getMdmAppPreferences(applicationName: String): MdmAppPreferences {
        return doInTransaction {
            // The name comes from a thread-bound context, so this works only on a thread where
            // that context has been set. If no name is set, error throws IllegalStateException
            // instead of returning preferences.
            val dataLocationName =
                DataLocationContextHolder.getContext().dataLocationName
                    ?: error("Missing DataLocation context")

            val logicalModel = logicalModelProvider.getLogicalModel(DataLocationName.valueOf(dataLocationName))
            val application = logicalModel.getApplication(applicationName)
            MdmAppPreferences(
                applicationTitle = application.applicationTitle,
                logoUrl = application.logoUrl
            )
        }
    }

    override fun getServerBaseUrl(): ServerBaseUrl {
        val preferenceStore = preferenceStoreProvider.preferences()
        return ServerBaseUrl(preferenceStore.serverBaseUrl)
    }

    override fun getImageContent(libName: String, resName: String): ByteArray {
        // When the repository returns null, a warning is logged and an empty array is returned, so
        // a missing image gives zero-length content rather than an exception.
        return doInTransaction { imageRepository.selectImageContent(libName, resName) } ?: run {
            logger.warn("Missing image content for $libName/$resName")
            ByteArray(0)
        }
    }

    // Reuses the active transaction if there is one, otherwise opens a new one
    private fun <R> doInTransaction(stuff: () -> R): R {
        // If an actual transaction is active, the block joins the caller's transaction. Otherwise
        // a new TransactionTemplate with default settings is built on each call around the block.
        return if (TransactionSynchronizationManager.isActualTransactionActive()) {
            stuff()
        } else {
            executeWith(TransactionTemplate(transactionManager)) {
                stuff()
            }
        }
    }
}
