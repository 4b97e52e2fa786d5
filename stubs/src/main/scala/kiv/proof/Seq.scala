// Stand-in for the KIV system: a type-checked sequent and the tests that tell which rules it can be used as.
package kiv.proof

import kiv.expr._

case class Seq(ant: List[Expr], suc: List[Expr]) {
  private def vars(e: Expr): List[Xov] = e match {
    case x: Xov => List(x)
    case Ap(f, args) => (f :: args).flatMap(vars)
    case _ => Nil
  }
  private val (lhs, rhs) = suc match {
    case List(FormulaPattern.Equal(l, r)) => (Some(l), Some(r))
    case List(FormulaPattern.Equiv(l, r)) => (Some(l), Some(r))
    case _ => (None, None)
  }
  /** The variables of the right side that are not in the left side. */
  private def illegal: List[Xov] = (rhs.toList.flatMap(vars) ++ ant.flatMap(vars)).distinct.filterNot(lhs.toList.flatMap(vars).contains)

  /** (good as simplifier rule, as rewrite rule, as weak rule, illegal variables) */
  def good_as_simp_rule: (Boolean, Boolean, Boolean, List[Xov]) = {
    val ok = lhs.isDefined && illegal.isEmpty
    (ok, ok && ant.isEmpty, suc.nonEmpty && ant.isEmpty && illegal.isEmpty, illegal)
  }
  def good_as_forward_rule: Boolean = ant.nonEmpty
  def good_as_elim_rule: Boolean = ant.nonEmpty && suc.nonEmpty
  def good_as_cut_rule: Boolean = suc.nonEmpty
}
