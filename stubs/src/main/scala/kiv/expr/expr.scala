// Stand-in for the KIV system: KIV's types and expressions.
package kiv.expr

import kiv.signature.Sigentry

abstract class Type extends Serializable {
  def typelist: List[Type] = Nil
  def typ: Type = this
  def sortp: Boolean = false
  def toSort: Sort = this.asInstanceOf[Sort]
}

case class Sort(sortsym: Symbol) extends Type {
  def sortstring: String = sortsym.name
  override def sortp = true
}

/** A function type from the argument types to the result type. */
class Funtype(override val typelist: List[Type], override val typ: Type) extends Type {
  override def equals(o: Any) = o match {
    case f: Funtype => f.typelist == typelist && f.typ == typ
    case _ => false
  }
  override def hashCode = (typelist, typ).hashCode
  override def toString = "Funtype(" + typelist + ", " + typ + ")"
}

object Funtype {
  def apply(typelist: List[Type], typ: Type): Funtype = new Funtype(typelist, typ)
  def unapply(t: Type): Option[(List[Type], Type)] = t match {
    case f: Funtype => Some((f.typelist, f.typ))
    case _ => None
  }
}

case class TyCo(tycosym: Symbol, arity: Int) extends Sigentry {
  def toType: Type = Sort(tycosym)
}

abstract class Expr extends Serializable {
  def typ: Type
  def ops_of_expr: List[Op] = Nil
}

case class Xov(xovsym: Symbol, typ: Type, flexiblep: Boolean) extends Expr with Sigentry {
  def xovstring: String = xovsym.name
  /** The name without its trailing digits, e.g. x for x1. */
  def prefixsym: Symbol = Symbol(xovstring.reverse.dropWhile(_.isDigit).reverse match { case "" => xovstring; case s => s })
}

case class Op(opsym: Symbol, typ: Type, prioint: Int) extends Expr with Sigentry {
  def opstring: String = opsym.name
  def prdp: Boolean = typ match {
    case Funtype(_, Sort(s)) => s == Symbol("bool")
    case _ => false
  }
  def toInstOp: Expr = this
  override def ops_of_expr = List(this)
}

case class Ap(fct: Expr, args: List[Expr]) extends Expr {
  def typ: Type = fct.typ.typ
  override def ops_of_expr = (fct :: args).flatMap(_.ops_of_expr).distinct
}

/** A formula with a quantifier, or a program formula: ⟨prog⟩ fma or [prog] fma. */
abstract class Binder extends Expr {
  def fma: Expr
  def typ: Type = kiv.signature.globalsig.bool
  override def ops_of_expr = fma.ops_of_expr
}
case class All(vl: List[Xov], fma: Expr) extends Binder
case class Ex(vl: List[Xov], fma: Expr) extends Binder
case class Dia(prog: kiv.prog.Prog, fma: Expr) extends Binder
case class Box(prog: kiv.prog.Prog, fma: Expr) extends Binder

/** Matches the formulas a <-> b, a = b and a -> b. */
object FormulaPattern {
  class Binary(name: String) {
    def unapply(e: Expr): Option[(Expr, Expr)] = e match {
      case Ap(op: Op, List(a, b)) if op.opstring == name => Some((a, b))
      case _ => None
    }
  }
  object Equiv extends Binary("\u2194")
  object Equal extends Binary("=")
  object Imp extends Binary("\u2192")
}

object variables {
  /** One fresh variable for each sort: a spec variable of that sort where one is free, else a new name. */
  def get_new_vars_for_sorts(sorts: List[Type], flags: List[Boolean], forbidden: List[Xov], specvars: List[Xov]): List[Xov] =
    sorts.zipWithIndex.foldLeft(List[Xov]()) { case (taken, (sort, i)) =>
      val flex = flags.lift(i).getOrElse(false)
      val used = (forbidden ++ taken).map(_.xovsym)
      val candidates = specvars.filter(_.typ == sort).toStream ++ {
        val base = specvars.find(_.typ == sort).map(_.prefixsym.name).getOrElse(sort match {
          case s: Sort => s.sortstring.take(1).toLowerCase
          case _ => "x"
        })
        Stream.from(0).map(n => Xov(Symbol(base + n), sort, flex))
      }
      taken :+ candidates.find(x => !used.contains(x.xovsym)).get
    }
}
