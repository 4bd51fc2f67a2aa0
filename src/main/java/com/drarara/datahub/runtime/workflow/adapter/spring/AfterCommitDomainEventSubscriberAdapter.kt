package com.drarara.datahub.runtime.workflow.adapter.spring

import com.drarara.datahub.runtime.workflow.domain.dloc.DataLocationContextHolder
import com.drarara.datahub.runtime.workflow.domain.event.DomainEvent
import com.drarara.datahub.runtime.workflow.domain.event.DomainEventSubscriber
import org.springframework.transaction.support.TransactionSynchronization
import org.springframework.transaction.support.TransactionSynchronizationManager
import java.util.concurrent.ExecutorService

/**
 * Decorates a single [DomainEventSubscriber] in order to handle events in a [TransactionSynchronization]
 * waiting for the marked event publisher to commit its transaction.
 */
internal class AfterCommitDomainEventSubscriberAdapter<T : DomainEvent> @JvmOverloads constructor(
        private val delegate: DomainEventSubscriber<T>,
        private val asyncExecutor: ExecutorService? = null //preserve DataLocationContext when not null
) : DomainEventSubscriber<T> {
    override val subscribedEventType: Class<T> get() {
        return delegate.subscribedEventType
    }

    override fun handleEvent(event: T) {
        // Both checks are needed: a synchronization can only be registered while synchronization
        // is active, and only an actual transaction commits. Outside such a transaction there is
        // no commit to wait for, so the delegate handles the event at once.
        if (TransactionSynchronizationManager.isSynchronizationActive() && TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionSynchronizationManager.registerSynchronization(object: TransactionSynchronization {
                override fun afterCommit() {
                    if (asyncExecutor != null) {
                        // The context is read on the committing thread and handed to the executor
                        // task. It is cleared in finally so a reused pool thread does not keep it
                        // for later tasks.
                        val dataLocationContext = DataLocationContextHolder.getContext()
                        asyncExecutor.execute {
                            DataLocationContextHolder.setContext(dataLocationContext)
                            try {
                                delegate.handleEvent(event)
                            } finally {
                                DataLocationContextHolder.clearContext()
                            }
                        }
                    } else {
                        // Without an executor the delegate runs synchronously inside afterCommit.
                        delegate.handleEvent(event)
                    }
                }
            })
        } else {
            delegate.handleEvent(event)
        }
    }
}
