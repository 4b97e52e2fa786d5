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
  private val bool = Sort(Symbol("bool"))
  val empty_sig: Currentsig = Signature.empty_signature.toCurrentsigWithKeep
  val imp_rop = Op(Symbol("\u2192"), Funtype(List(bool, bool), bool), 2)
  val equiv_rop = Op(Symbol("\u2194"), Funtype(List(bool, bool), bool), 2)
  /** Equality is polymorphic; its type here is left open. */
  val eq_rop = Op(Symbol("="), null, 2)
}
