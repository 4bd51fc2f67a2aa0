/*
 * Spring data-access usage error that lists the missing named parameters, comma-separated, in its
 * message.
 */
package com.drarara.datahub.runtime.workflow.domain.semql

import org.springframework.dao.InvalidDataAccessApiUsageException

class MissingNamedParametersException(val parameters: Collection<String>) :
    InvalidDataAccessApiUsageException("""Missing named parameters: ${parameters.joinToString()}""")
