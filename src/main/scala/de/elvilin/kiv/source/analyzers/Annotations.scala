/*
 * Collects the assertions of a theorem, or of the annotations in a declaration's program, and
 * hands them to a shared filter. The filter also gets a warning builder that already holds the
 * theorem or declaration name. Both kinds share one message template that differs only in the word
 * "theorem" or "declaration".
 */
package de.elvilin.kiv.source.analyzers

import de.elvilin.kiv.source.analyzers.Analyzer.Warning
import kiv.parser.{PreAssertion, PreTheorem}
import kiv.printer.prettyprint.xformat
import kiv.prog.Anydeclaration
import kiv.spec.Spec

//TODO: walktroughpre, extract all assert, get-assertions in prog files
object Annotations extends Analyzer{

  private def makeUniversalScopeTheoremWarning(location: kiv.parser.Location, name: String) =
    makeUniversalScopeWarning(location, "theorem", name)
  private def makeUniversalScopeDeclWarning(location: kiv.parser.Location, name: String) =
    makeUniversalScopeWarning(location, "declaration", name)
  private def makeUniversalScopeWarning(location: kiv.parser.Location, typname: String, name: String) = {
    // xformat puts the name in place of the ~A placeholder.
    val text = xformat("Annotation in " + typname + " '~A' is defined for global application but has no specification/instance of used contract given. "
    + "This can result in failing annotation rule applications in client units.", name)
    Warning(location, text)
  }

  override def checkTheorem(theorem: PreTheorem, spec: Spec) = {
    val assertions = AssertionExtractor.getAllAssertionsFromTheorem(theorem)
    // Partial application binds the theorem name here, so the filter only has to supply a
    // location.
    getUniversalScopeWarnings(assertions, makeUniversalScopeTheoremWarning(_, theorem.theoremname.str))
  }

  override def checkDeclaration(declaration: Anydeclaration, spec: Spec) = {
    // A declaration with a null preprog has no program and therefore no annotations, so it yields
    // no warnings.
    declaration.preprog match {
      case null => List()
      case preProg => {
        // One annotation can hold several assertions, so they are flattened into a single list.
        val assertions = preProg.getAllPreAnnotations.flatMap(an => an.assertions.assertionlist)
        getUniversalScopeWarnings(assertions, makeUniversalScopeDeclWarning(_, declaration.declname))
      }
    }
  }

  // no assertion kind is checked yet, so this always yields no warnings
  private def getUniversalScopeWarnings(assertions: List[PreAssertion], mkWarning: (kiv.parser.Location)=>Warning): List[Warning] = {
    // Each assertion maps to a list, so flatMap lets one assertion yield zero or more warnings.
    assertions.flatMap(assertion => assertion match {
      case _ => Nil
    })
  }
}
