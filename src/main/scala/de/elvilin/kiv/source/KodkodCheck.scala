/*
 * Provides one check entry point that takes a Spec together with a single Theorem or a list of
 * them.
 */
package de.elvilin.kiv.source

import kiv.spec.{Spec, Theorem}

object KodkodCheck {
  def check(spec : Spec, theorem : Theorem) {
  }

  def check(spec : Spec, theorem : List[Theorem]) {

  }
}
