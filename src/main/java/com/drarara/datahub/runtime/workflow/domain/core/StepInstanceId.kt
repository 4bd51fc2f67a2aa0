/*
 * Wraps a step instance identifier as a BigInteger; any Number is accepted, dropping fractions
 * (7.9 becomes 7), and toString prints the bare number.
 */
package com.drarara.datahub.runtime.workflow.domain.core

import java.math.BigDecimal
import java.math.BigInteger

data class StepInstanceId(val id: BigInteger) {

  constructor(id: Number) : this(
    when (id) {
      is BigInteger -> id
      is BigDecimal -> id.toBigInteger()
      else -> BigInteger.valueOf(id.toLong())
    }
  )

  override fun toString(): String = this.id.toString()
}
