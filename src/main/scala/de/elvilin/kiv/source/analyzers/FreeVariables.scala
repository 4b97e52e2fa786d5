package de.elvilin.kiv.source.analyzers

import de.elvilin.kiv.source.analyzers.Analyzer.Warning
import kiv.expr.Xov
import kiv.parser._
import kiv.printer.prettyprint._
import kiv.signature.globalsig
import kiv.spec._

object FreeVariables extends Analyzer {

  /**
   * Accepts variables, operators, tuple access, numerals, and binders or applications built only
   * from these.
   */
  private def isPL(e: PreExpr): Boolean = e match
  {
    case PreXov(_, _, _) | PrePolyXov(_, _, _, _) | PreOp(_, _) | PreTupSel(_) | PreTupUpd(_) | PreNumint(_)
         | PreNumstring(_) | PreNumexpr(_, _) => true
    case PreLambda(_, _, _, v)     => isPL(v)
    case PreAll(_, _, _, v)        => isPL(v)
    case PreEx(_, _, _, v)         => isPL(v)
    case PreAp(_, v, l)            => isPL(v) && l.forall(isPL)
    case _                         => false
  }

  override def checkTheorem(axiom: PreTheorem, spec: Spec): List[Warning] = axiom match {
    // Only sequents with exactly one succedent formula are checked; the antecedent formulas also
    // count as binding variables.
    case PreSeqTheorem(_, _, PreSeq(ant@PreFl1(_, _, _, _, _), PreFl1(_, List(fma), _, _, _)), _) =>
      splitEquivalence(fma) match {
        // Theorems whose sides contain any other expression kind are skipped, so no warnings are
        // produced for them.
        case Some((pres, lhs, rhs)) if isPL(lhs) && isPL(rhs) =>
          // A variable counts as bound if it occurs in the left side, a precondition or the
          // antecedent, including variables bound by quantifiers there.
          val startvars = (lhs :: (pres ++ ant.patfmalist1)).flatMap(findStartVars)
          createWarningsForFreeVariables(rhs, startvars)
        case _ => List[Warning]()
      }
    case _ => List[Warning]()
  }

  private def createWarningsForFreeVariables(rightSide: PreExpr, params: List[Xov]): List[Warning] = {
    // Occurrences without a source location are dropped, so they never produce a warning.
    matchFreeVariable(rightSide, params).flatMap(e => e.location.map(loc => Warning(loc, s"variable ${xpp(e.xov)} is not bound by left-hand side")))
  }

  private def matchFreeVariable(preExpr: PreExpr, params: List[Xov]): List[PreXov] = preExpr match {
    case p: PreXov => getFreeVariable(p, params)
    case PreAp(_, fct, terms) =>
      matchFreeVariable(fct, params) ++ matchFreeVariable(terms, params)
    // Binder variables are added only while checking the body, so the same name outside the binder
    // is still reported.
    case PreLambda(_, _, vl: PreVl1, fma) => matchFreeVariable(fma, params ++ findStartVars(vl.patvarlist1))
    case PreAll(_, _, vl: PreVl1, term)   => matchFreeVariable(term, params ++ findStartVars(vl.patvarlist1))
    case PreEx(_, _, vl: PreVl1, term)    => matchFreeVariable(term, params ++ findStartVars(vl.patvarlist1))
    case n: PreNumexpr if n.patnumexpr != null => matchFreeVariable(n.patnumexpr, params)
    case _                                => List[PreXov]()
  }

  private def matchFreeVariable(preExpressions: List[PreExpr], params: List[Xov]): List[PreXov] = {
    preExpressions.flatMap(matchFreeVariable(_, params))
  }

  private def getFreeVariable(prexov: PreXov, params: List[Xov]): List[PreXov] = {
    // Each unbound occurrence is returned, so a repeated variable yields one warning per
    // occurrence.
    if (!params.contains(prexov.xov)) List(prexov)
    else List()
  }

  private def findStartVars(preExpr: PreExpr): List[Xov] = preExpr match {
    case PreXov(_, xov, _)                => List[Xov](xov)
    case PreOp(_, _)                      => List[Xov]()
    case PreAp(_, fct, terms)             => findStartVars(fct) ++ findStartVars(terms)
    case PreLambda(_, _, vl: PreVl1, fma) => findStartVars(vl.patvarlist1) ++ findStartVars(fma)
    case PreAll(_, _, vl: PreVl1, term)   => findStartVars(vl.patvarlist1) ++ findStartVars(term)
    case PreEx(_, _, vl: PreVl1, term)    => findStartVars(vl.patvarlist1) ++ findStartVars(term)
    case PreNumexpr(_, e)                 => findStartVars(e)
    case _                                => List[Xov]()
  }

  private def findStartVars(listExpressions: List[PreExpr]): List[Xov] = {
    listExpressions.flatMap(findStartVars)
  }

  /**
   * splitPrecondition splits an expression into its precondition (antecedens) and its right side
   * x1 -> x2 -> x3 will be split into x1, x2 - > x3
   *
   * @param preExpr the expression to split
   * @return a precondition and the rest
   *         if expression is not a precondition then the return list will be empty and the second parameter will contain the original expression
   */
  private def splitPrecondition(preExpr: PreExpr): (List[PreExpr], PreExpr) = preExpr match {
    // Only the outermost implication is split; the two-argument shape of the implication operator
    // is assumed.
    case PreAp(_, PreOp(_, op), termlist) if op == globalsig.imp_rop => (List(termlist(0)), termlist(1))
    case _                                                           => (List(), preExpr)
  }

  /**
   * splitEquivalence splits an equivalence into its left side, its right side and a precondition (antecedens)
   * x -> a <=> b will be split into List(x), a and b.
   *
   * @param preExpr an equivalence or equality
   * @return (antecedents, leftSide, rightSide) if expression is an equivalence; None otherwise
   */
  private def splitEquivalence(preExpr: PreExpr): Option[(List[PreExpr], PreExpr, PreExpr)] = {
    val (precondition, equivalence) = splitPrecondition(preExpr)
    equivalence match {
      case PreAp(_, PreOp(_, op), terms) if op == globalsig.equiv_rop || op == globalsig.eq_rop =>
        // With no implication the precondition list is empty.
        Some(precondition, terms(0), terms(1))
      case _ => None
    }
  }

}
