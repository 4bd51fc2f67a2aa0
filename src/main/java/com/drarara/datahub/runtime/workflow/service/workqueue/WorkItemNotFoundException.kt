/*
 * Declares the work queue's not-found error, which any ObjectNotFoundException handler also
 * catches.
 */
package com.drarara.datahub.runtime.workflow.service.workqueue

import com.drarara.datahub.runtime.workflow.service.ObjectNotFoundException

class WorkItemNotFoundException(message: String, cause: Throwable? = null) : ObjectNotFoundException(message, cause)
