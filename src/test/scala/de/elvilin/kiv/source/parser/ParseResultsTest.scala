/*
 * Checks two results of the parser that the plugin relies on. PreSpecificationAnalyzer must find
 * every occurrence of a variable, operation or procedure in the count specification at its exact
 * range. A type error must carry the location of the term that caused it.
 */
package de.elvilin.kiv.source.parser

import de.elvilin.kiv.Example
import kiv.expr.{Sort, Xov}
import kiv.parser.Parse
import kiv.signature.Sigentry
import kiv.util.Typeerror
import org.junit.Assert._
import org.junit.Test

class ParseResultsTest {
  @Test def mapsFindVariablesOpsAndProcsAtTheirRanges(): Unit = {
    val text = Example.text("specs/count/specification.utf8")
    val (prespec, tospec) = Parse.parse_prespec(text, Example.specs)
    val sig = tospec("count").specsignature
    // Without spec variables every variable token is an undeclared one, which needs no preferences
    // until it is drawn; the other tokens need a running workbench.
    val analyzer = new PreSpecificationAnalyzer(prespec, sig.proclist.map(p => p.procsym.name -> p).toMap, Nil)
    // Occurrences are sorted by position and turned into (line, covered text), so each assertion
    // checks both where and what was found.
    def found(entry: Sigentry) = analyzer.getLocationsFromSigentry(entry).sortBy(_.position)
      .map(l => (l.line, text.substring(l.position, l.position + l.length)))
    assertEquals(List(8, 10, 11, 12, 12, 12, 14, 16).map((_, "x")), found(Xov(Symbol("x"), Sort(Symbol("list")), false)))
    assertEquals(List(3, 7, 8, 8).map((_, "len")), found(sig.oplist.find(_.opstring == "len").get))
    // For the procedure len# the covered text includes the trailing #.
    assertEquals(List(4, 10, 12).map((_, "len#")), found(sig.proclist.find(_.procsym.name == "len#").get))
  }

  @Test def typeErrorCarriesItsLocation(): Unit = {
    val text = "enrich nat, list with\naxioms\n  bad: \u22a6 succ(nil) = zero;\nend enrich\n"
    // parse_prespec itself succeeds; the Typeerror is thrown only when tospec is applied, here to
    // the name bad.
    val error = assertThrows(classOf[Typeerror], () => Parse.parse_prespec(text, Example.specs)._2("bad"))
    val List((message, Some(loc))) = error.errors
    assertEquals(("nat expected, not list", 2, "nil"), (message, loc.line, text.substring(loc.position, loc.position + loc.length)))
  }
}
