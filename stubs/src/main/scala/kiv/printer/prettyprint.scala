// Stand-in for the KIV system: KIV's printer, printing expressions, types and operations in KIV's syntax.
package kiv.printer

import kiv.expr._
import kiv.prog.Mode

object prettyprint {
  def xpp(x: Any): String = x match {
    case null => ""
    case s: Sort => s.sortstring
    case Funtype(args, res) => args.map(a => if (Funtype.unapply(a).isDefined) "(" + xpp(a) + ")" else xpp(a)).mkString(" \u00d7 ") + " \u2192 " + xpp(res)
    case x: Xov => x.xovstring
    case o: Op => o.opstring
    case Ap(o: Op, List(a, b)) if o.prioint != 0 => xpp(a) + " " + o.opstring + " " + xpp(b)
    case Ap(f, args) => xpp(f) + "(" + args.map(xpp).mkString(", ") + ")"
    case Mode(v, r, o) => "(" + v.map(xpp).mkString(", ") + "; " + r.map(xpp).mkString(", ") +
      (if (o.isEmpty) "" else "; " + o.map(xpp).mkString(", ")) + ")"
    case Some(y) => xpp(y)
    case l: List[_] => l.map(xpp).mkString(", ")
    case other => other.toString
  }

  /** fmt with each ~A replaced by the printed next argument. */
  def xformat(fmt: String, args: Any*): String = {
    val parts = fmt.split("~A", -1)
    parts.head + parts.tail.zipWithIndex.map { case (p, i) => args.lift(i).map(xpp).getOrElse("") + p }.mkString
  }
}
