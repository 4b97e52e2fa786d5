// Stand-in for the KIV system: KIV's printer, printing expressions, programs, types and operations
// in the syntax the stand-in's parser reads.
package kiv.printer

import kiv.expr._
import kiv.prog._

object prettyprint {
  def xpp(x: Any): String = x match {
    case null => ""
    case s: Sort => s.sortstring
    case Funtype(args, res) => args.map(a => if (Funtype.unapply(a).isDefined) "(" + xpp(a) + ")" else xpp(a)).mkString(" \u00d7 ") + " \u2192 " + xpp(res)
    case t: TyCo => t.tycosym.name
    case e: Expr => expr(e, 0)
    case p: Prog => prog(p)
    case Mode(v, r, o) => "(" + v.map(xpp).mkString(", ") + "; " + r.map(xpp).mkString(", ") +
      (if (o.isEmpty) "" else "; " + o.map(xpp).mkString(", ")) + ")"
    case p: Proc => p.procsym.name
    case kiv.proof.Seq(ant, suc) => (ant.map(xpp).mkString(", ") + " \u22a6 " + suc.map(xpp).mkString(", ")).trim
    case Some(y) => xpp(y)
    case l: List[_] => l.map(xpp).mkString(", ")
    case other => other.toString
  }

  /** e in a context of priority prio: ↔ 1, → 2, ∨ 3, ∧ 4, ¬ and program formulas 5, = 6; quantifiers 0. */
  private def expr(e: Expr, prio: Int): String = {
    def paren(p: Int, s: String) = if (p < prio) "(" + s + ")" else s
    def binder(q: String, vl: List[Xov], f: Expr) = paren(0, q + " " + vl.map(x => x.xovstring + " : " + xpp(x.typ)).mkString(", ") + ". " + expr(f, 0))
    e match {
      case x: Xov => x.xovstring
      case o: Op => o.opstring
      case Ap(o: Op, List(a)) if o.prioint != 0 => paren(o.prioint, o.opstring + " " + expr(a, o.prioint))
      case Ap(o: Op, List(a, b)) if o.prioint != 0 =>
        val p = o.prioint
        val (l, r) = if (o.opstring == "\u2192") (p + 1, p) else if (p == 6) (7, 7) else (p, p + 1)
        paren(p, expr(a, l) + " " + o.opstring + " " + expr(b, r))
      case Ap(f, args) => expr(f, 7) + "(" + args.map(expr(_, 0)).mkString(", ") + ")"
      case All(vl, f) => binder("\u2200", vl, f)
      case Ex(vl, f) => binder("\u2203", vl, f)
      case Dia(p, f) => paren(5, "\u27e8" + prog(p) + "\u27e9 " + expr(f, 5))
      case Box(p, f) => paren(5, "[" + prog(p) + "] " + expr(f, 5))
      case other => other.toString
    }
  }

  private def prog(p: Prog): String = {
    def inner(q: Prog) = q match { case _: Comp => "{ " + prog(q) + " }"; case _ => prog(q) }
    p match {
      case Skip => "skip"
      case Abort => "abort"
      case Asg(xs, ts) => (xs zip ts).map { case (x, t) => x.xovstring + " := " + xpp(t) }.mkString(", ")
      case Comp(p1, p2) => inner(p1) + "; " + prog(p2)
      case If(b, p1, Skip) => "if " + xpp(b) + " then " + inner(p1)
      case If(b, p1, p2) => "if " + xpp(b) + " then " + inner(p1) + " else " + inner(p2)
      case While(b, p1) => "while " + xpp(b) + " do " + inner(p1)
      case Let(xs, ts, p1) => "let " + (xs zip ts).map { case (x, t) => x.xovstring + " = " + xpp(t) }.mkString(", ") + " in " + inner(p1)
      case Call(proc, v, r, o) => proc.procsym.name + "(" + List(v, r, o).reverse.dropWhile(_.isEmpty).reverse.map(xpp).mkString("; ") + ")"
    }
  }

  /** fmt with each ~A replaced by the printed next argument. */
  def xformat(fmt: String, args: Any*): String = {
    val parts = fmt.split("~A", -1)
    parts.head + parts.tail.zipWithIndex.map { case (p, i) => args.lift(i).map(xpp).getOrElse("") + p }.mkString
  }
}
