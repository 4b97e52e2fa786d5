// Stand-in for the KIV system: KIV's type-checked specifications and theorems.
package kiv.spec

import kiv.expr.{Funtype, Op, Sort, TyCo, Type, Xov}
import kiv.prog.{AnyProc, Anydeclaration, Proc}
import kiv.signature.{Csignature, Signature}

/** A generated sort with its constant and function constructors. */
case class Gen(gensortlist: List[Sort], genconstlist: List[Op], genfctlist: List[Op])

class Theorem(val theoremname: String, val seq: kiv.proof.Seq) extends Serializable {
  override def toString = theoremname
}

abstract class Symren extends Serializable
case class Sortren(sort: TyCo, rensort: Type) extends Symren
case class Opren(op: Op, renop: Op) extends Symren
case class Procren(proc: Proc, renproc: Proc) extends Symren

abstract class Symmap extends Serializable
case class Sortmap(sort: TyCo, maptypelist: List[Type]) extends Symmap
case class Opmap(op: Op, mapexprorproclist: List[Any]) extends Symmap
case class Procmap(proc: Proc, mapproc: Proc) extends Symmap

class Morphism(val symrenlist: List[Symren]) extends Serializable
class Mapping(val symmaplist: List[Symmap], val extsymmaplist: List[Symmap], val symrenlist: List[Symren]) extends Serializable

abstract class Spec extends Serializable {
  def specname: String
  /** The entries the specification declares itself. */
  def top_signature: Signature
  /** Its own entries and those of its sub-specifications. */
  def specsignature: Signature
  def specvars: List[Xov]
  def top_decls: List[Anydeclaration]
  def decllist: List[Anydeclaration]
  def rawdecllist: List[Anydeclaration] = top_decls
  def specgens: List[Gen]
  def theoremlist: List[Theorem]
  def morphism: Morphism = new Morphism(Nil)
  def mapping: Mapping = new Mapping(Nil, Nil, Nil)
  def specconsts: List[Op] = specsignature.oplist.filter(op => Funtype.unapply(op.typ).isEmpty)
  def specfcts: List[Op] = specsignature.oplist.filter(op => Funtype.unapply(op.typ).isDefined && !op.prdp)
  def specprds: List[Op] = specsignature.oplist.filter(_.prdp)
  def csignature: Csignature = new Csignature(top_signature.varlist.map((_, "")), top_signature.oplist.map((_, "")),
    top_signature.proclist.map((_: AnyProc, "")))
}

/** A specification with the parts the type checker fills in. */
abstract class SpecfunsSpec extends Spec {
  var specname = ""
  var top_signature = Signature.empty_signature
  var specsignature = Signature.empty_signature
  var specvars: List[Xov] = Nil
  var top_decls: List[Anydeclaration] = Nil
  var decllist: List[Anydeclaration] = Nil
  var specgens: List[Gen] = Nil
  var theoremlist: List[Theorem] = Nil
}

class BasicSpec3 extends SpecfunsSpec
class EnrichedSpec3 extends SpecfunsSpec
class GenSpec3 extends SpecfunsSpec
class ASMSpec3 extends SpecfunsSpec
class ComplexSpec3 extends SpecfunsSpec
class RenamedSpec3 extends SpecfunsSpec
class ActualizedSpec3 extends SpecfunsSpec
class InstantiatedSpec3 extends SpecfunsSpec

class DataASMType(val invariants: List[String]) extends Serializable {
  def invariantExists(n: String): Boolean = invariants.contains(n)
}
class DeclSpec(val decllist: List[Anydeclaration]) extends Serializable
class ReductionSpec(val dataasm: DeclSpec) extends Serializable

class DataASMSpec4(val name: Symbol, val dataasmtype: DataASMType, val globalFullState: List[Xov]) extends SpecfunsSpec
class ReducedDataASMSpec3(val dataasmtype: DataASMType, val reduceddataasm: DeclSpec, val reductionspec: ReductionSpec) extends SpecfunsSpec
