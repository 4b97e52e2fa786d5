// Stand-in for the KIV system: a type-checked sequent and the tests that tell which rules it can be used as.
package kiv.proof

import kiv.expr._

/** Variables, printed as a list of their names. */
case class Xovlist(xovs: List[Xov]) {
  def isEmpty: Boolean = xovs.isEmpty
  override def toString = xovs.map(_.xovstring).mkString(", ")
}

case class Seq(ant: List[Expr], suc: List[Expr]) {
  /** The free variables of an expression or program. */
  private def vars(e: Any): List[Xov] = e match {
    case x: Xov => List(x)
    case All(vl, f) => vars(f).filterNot(vl.contains)
    case Ex(vl, f) => vars(f).filterNot(vl.contains)
    case l: List[_] => l.flatMap(vars)
    case p: Product => p.productIterator.toList.flatMap(vars)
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
  def good_as_simp_rule: (Boolean, Boolean, Boolean, Xovlist) = {
    val ok = lhs.isDefined && illegal.isEmpty
    (ok, ok && ant.isEmpty, suc.nonEmpty && ant.isEmpty && illegal.isEmpty, Xovlist(illegal))
  }
  def good_as_forward_rule: Boolean = ant.nonEmpty
  def good_as_elim_rule: Boolean = ant.nonEmpty && suc.nonEmpty
  def good_as_cut_rule: Boolean = suc.nonEmpty
}
