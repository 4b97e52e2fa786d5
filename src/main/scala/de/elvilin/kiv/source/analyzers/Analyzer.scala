/*
 * Runs a fixed list of analyzers over a specification's declarations and axioms, or over
 * standalone theorems, and joins all their warnings into one list. Each analyzer overrides only
 * the checks it needs, because the trait's defaults return no warnings.
 */
package de.elvilin.kiv.source.analyzers

import kiv.parser._
import kiv.prog._
import kiv.spec._

import Analyzer._

trait Analyzer {
  def checkTheorem(theorem: PreTheorem, spec: Spec): List[Warning] = List()
  def checkDeclaration(declaration: Anydeclaration, spec: Spec): List[Warning] = List()
}

object Analyzer {

  /**
   * toString puts the message text first and the location after it.
   */
  case class Warning(location: Location, text: String) {
    override def toString: String = text + " " + location.toString
  }

  /**
   * The order of this list sets the order of the combined output, since warnings are grouped per
   * analyzer.
   */
  private val analyzers: List[Analyzer] = List(
    OverwrittenVariables,
    FreeVariables,
    SimplifierFlags,
    Annotations
  )

  def checkSpecification(spec:Spec, preSpec:PreSpec): List[Warning] = {
    // Only the listed spec kinds contribute declarations; any other kind gives none, while the
    // axioms from preSpec are still checked.
    val decls = spec match {
      case _: BasicSpec3 |
           _: GenSpec3 |
           _: EnrichedSpec3 |
           _: ASMSpec3 |
           _: DataASMSpec4 |
           _: ComplexSpec3 => spec.rawdecllist
      case _ => List()
    }

    val axioms = preSpec.axioms
    // Within each analyzer's group, declaration warnings come before axiom warnings.
    analyzers.flatMap(analyzer =>
      decls.flatMap(declaration => analyzer.checkDeclaration(declaration, spec)) ++
      axioms.flatMap(theorem => analyzer.checkTheorem(theorem, spec))
    )
  }

  def checkSequents(theorems:List[PreTheorem]) = {
    // sequents have no specification, so analyzers get null as spec
    analyzers.flatMap(analyzer =>
      theorems.flatMap(theorem => analyzer.checkTheorem(theorem, null))
    )
  }
}
