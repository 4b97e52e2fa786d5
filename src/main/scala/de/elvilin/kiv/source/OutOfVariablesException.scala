/*
 * Unchecked exception holding a message and a Type; create builds one.
 */
package de.elvilin.kiv.source

import kiv.expr._

case class OutOfVariablesException(msg : String, typ : Type) extends RuntimeException(msg)

object OutOfVariablesException {
  def create(msg : String, typ : Type) = OutOfVariablesException(msg, typ)
}
