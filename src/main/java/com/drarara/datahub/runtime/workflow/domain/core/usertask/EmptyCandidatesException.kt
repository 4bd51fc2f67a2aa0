package com.drarara.datahub.runtime.workflow.domain.core.usertask

/**
 * A user task would be left without any candidate.
 */
class EmptyCandidatesException(message: String) : IllegalStateException(message)
