// Stand-in for the KIV system: KIV's signatures.
package kiv.signature

import kiv.expr.{Funtype, Op, Sort, TyCo, Xov}
import kiv.prog.{AnyProc, Proc}

/** A sort, operation, variable or procedure of a signature. */
trait Sigentry extends Serializable

class Signature(val sortlist: List[TyCo], val oplist: List[Op], val varlist: List[Xov], val proclist: List[Proc]) extends Serializable {
  /** The operations written in infix or prefix form. */
  def poplist: List[Op] = oplist.filter(_.prioint != 0)
  def toCurrentsigWithKeep: Currentsig = new Currentsig(sortlist, oplist, varlist, proclist)
  def ++(other: Signature) = new Signature((sortlist ++ other.sortlist).distinct, (oplist ++ other.oplist).distinct,
    (varlist ++ other.varlist).distinct, (proclist ++ other.proclist).distinct)
}

object Signature {
  val empty_signature = new Signature(Nil, Nil, Nil, Nil)
}

class Currentsig(val sortlist: List[TyCo], val oplist: List[Op], val varlist: List[Xov], val proclist: List[Proc]) {
  def toParsersig(l: List[_]): Parsersig = new Parsersig(this)
}

class Parsersig(val sig: Currentsig)

class Csignature(val varcommentlist: List[(Xov, String)], val combinedOpList: List[(Op, String)], val proccommentlist: List[(AnyProc, String)])

object globalsig {
  val bool = Sort(Symbol("bool"))
  val bool_tyco = TyCo(Symbol("bool"), 0)
  /** The type of both sides of an equation, which may be any sort. */
  val any = Sort(Symbol("'a"))
  val empty_sig: Currentsig = Signature.empty_signature.toCurrentsigWithKeep
  private def connective(name: String, arity: Int, prio: Int) = Op(Symbol(name), Funtype(List.fill(arity)(bool), bool), prio)
  val equiv_rop = connective("\u2194", 2, 1)
  val imp_rop = connective("\u2192", 2, 2)
  val or_op = connective("\u2228", 2, 3)
  val and_op = connective("\u2227", 2, 4)
  val not_op = connective("\u00ac", 1, 5)
  val eq_rop = Op(Symbol("="), Funtype(List(any, any), bool), 6)
  val true_op = Op(Symbol("true"), bool, 0)
  val false_op = Op(Symbol("false"), bool, 0)
  /** The constants every signature has. */
  val constants = List(true_op, false_op)
  /** The connectives and equality by their symbols. */
  val connectives: Map[String, Op] = List(equiv_rop, imp_rop, or_op, and_op, not_op, eq_rop).map(o => o.opstring -> o).toMap
}
