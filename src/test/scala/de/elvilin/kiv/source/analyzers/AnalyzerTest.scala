/*
 * Runs the analyzers on the count spec of the example project and compares each warning's trimmed
 * message, line and covered source text. checkSpecification gets the type-checked spec from tospec
 * together with the parse tree; checkSequents gets the lemmas parsed under count's signature.
 */
package de.elvilin.kiv.source.analyzers

import de.elvilin.kiv.Example
import kiv.parser.Parse
import org.junit.Assert._
import org.junit.Test

class AnalyzerTest {
  /** Each warning's text and the text it is placed at. */
  def placed(text: String, warnings: List[Analyzer.Warning]) =
    // The covered text is the substring from position over length characters, so a wrong offset
    // shows up as wrong text rather than just a wrong number.
    warnings.map(w => (w.text.trim, w.location.line, text.substring(w.location.position, w.location.position + w.location.length)))

  @Test def specificationWarnings(): Unit = {
    val text = Example.text("specs/count/specification.utf8")
    // tospec gives the checked spec under the name passed to it, here count.
    val (prespec, tospec) = Parse.parse_prespec(text, Example.specs)
    assertEquals(List(
      ("Variable x should not be overwritten", 12, "x"),
      ("variable y is not bound by left-hand side", 8, "y"),
      ("sequent is not a valid (local) simplifier rule because of illegal vars y", 8, "s")),
      placed(text, Analyzer.checkSpecification(tospec("count"), prespec)))
  }

  @Test def sequentsWarnings(): Unit = {
    val text = Example.text("specs/count/sequents.utf8")
    // The lemmas are parsed under count's whole signature, including what it enriches, so that its
    // operations and variables are known.
    val theorems = Parse.parse_pretheoremlist(text, Example.spec("count").specsignature.toCurrentsigWithKeep, Example.specs)
    assertEquals(List(
      ("variable y is not bound by left-hand side", 2, "y"),
      ("sequent is not a valid (local) forward rule", 3, "f")),
      placed(text, Analyzer.checkSequents(theorems)))
  }
}
