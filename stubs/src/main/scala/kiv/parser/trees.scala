// Stand-in for the KIV system: the located parse trees ("pre" trees) of KIV's parser.
// Only the node kinds and members that the plug-in reads are here.
package kiv.parser

import kiv.expr.{Op, Type, Xov}
import kiv.prog.Proc
import kiv.signature.Sigentry

case class Location(line: Int, column: Int, position: Int, length: Int) {
  def toRange: Range = position until position + length
  /** The location that spans both. */
  def ++(other: Location): Location = {
    val (first, end) = (if (other.position < position) other else this, (position + length) max (other.position + other.length))
    Location(first.line, first.column, first.position, end - first.position)
  }
}

object Location {
  def OptLocation(o: Option[Location]): Option[Location] = o
}

trait SourceLocation {
  def location: Option[Location]
}

case class StringAndLocation(str: String, loc: Location)
case class SymbolAndLocation(sym: Symbol, loc: Location)

/** Every node of a pre tree. Its parts are its fields; the collecting functions walk them. */
abstract class KivType extends SourceLocation with Product {
  def location: Option[Location]

  def parts: List[KivType] = {
    def flat(x: Any): List[KivType] = x match {
      case k: KivType => List(k)
      case o: Option[_] => o.toList.flatMap(flat)
      case l: List[_] => l.flatMap(flat)
      case (a, b) => flat(a) ++ flat(b)
      case p: PreParts => p.parts
      case _ => Nil
    }
    productIterator.toList.flatMap(flat)
  }

  def collectAll[T](f: PartialFunction[KivType, T]): List[T] =
    f.lift(this).toList ++ parts.flatMap(_.collectAll(f))

  /** Locations of the tokens of this node, in source order. */
  def locations: List[Location] =
    (location.toList ++ parts.flatMap(_.locations)).distinct.sortBy(_.position)

  def getAllPreXov(): List[PreXov] = collectAll { case x: PreXov => x }
  def getAllPreAnyXov: List[PreAnyXov] = collectAll { case x: PreAnyXov => x }
  def getAllPreOp: List[PreOp] = collectAll { case x: PreOp => x }
  def getAllPreProc(procs: Map[String, Proc]): List[PreProc] = collectAll { case x: PreProc => x }
  def getAllPreTypes: List[PreType] = collectAll { case x: PreType => x }
  def getAllMetaVars: List[PrePolyTermmv] = collectAll { case x: PrePolyTermmv => x }
  def getAllPreAnnotations: List[PreAnnotated] = collectAll { case x: PreAnnotated => x }

  /** The variable occurrences bound inside this node (by quantifiers, lambdas and local declarations). */
  def getFreeVariables(bound: List[PreXov]): List[PreXov] = {
    val binders: List[PreXov] = this match {
      case b: PreBinder => b.vl.getAllPreXov()
      case v: PreVblock => v.patvdl.getAllPreXov()
      case _ => Nil
    }
    val nowbound = bound ++ binders
    val here = this match {
      case x: PreXov if nowbound.exists(_.xov == x.xov) => List(x)
      case _ => Nil
    }
    here ++ parts.flatMap(_.getFreeVariables(nowbound))
  }
}

/** Parts of a node that are no nodes themselves, e.g. an assertion scope. */
trait PreParts { def parts: List[KivType] }

// ---------------------------------------------------------------- types

case class PreTyCo(pretycosymloc: SymbolAndLocation, pretycoarity: Int) extends KivType {
  def location = Some(pretycosymloc.loc)
}
case class PreType(pretycos: List[PreTyCo], location: Option[Location]) extends KivType
case class PreSigTyCo(symloc: SymbolAndLocation, arity: Int) extends KivType {
  def location = Some(symloc.loc)
}
case class PreSigOp(symloc: SymbolAndLocation, optdomain: Option[PreType], pretype: PreType, typ: Type) extends KivType {
  def location = Some(symloc.loc)
  def opdefsym: Symbol = symloc.sym
}

// ---------------------------------------------------------------- expressions

abstract class PreExpr extends KivType {
  /** The type found by the type checker. */
  var typ: Type = null
}

abstract class PreAnyXov extends PreExpr {
  def xovsym: Symbol
  /** The name without its trailing digits, e.g. x for x1. */
  def prefixsym: Symbol = Symbol(xovsym.name.reverse.dropWhile(_.isDigit).reverse match { case "" => xovsym.name; case s => s })
}
case class PreXov(location: Option[Location], xov: Xov, primes: String) extends PreAnyXov {
  def xovsym = xov.xovsym
  typ = xov.typ
}
case class PrePolyXov(location: Option[Location], polyxovsym: Symbol, pretype: Option[PreType], primes: String) extends PreAnyXov {
  def xovsym = polyxovsym
}
case class PreOp(location: Option[Location], op: Op) extends PreExpr {
  def opsym: Symbol = op.opsym
  typ = op.typ
}
case class PrePolyTermmv(location: Option[Location], polytermmvsym: Symbol) extends PreExpr
case class PreAp(location: Option[Location], fct: PreExpr, termlist: List[PreExpr]) extends PreExpr
/** A quantifier; pretypes are the sorts written at its new variables. */
trait PreBinder extends PreExpr { def vl: PreVl; def fma: PreExpr }
case class PreLambda(location: Option[Location], pretypes: List[PreType], vl: PreVl, fma: PreExpr) extends PreBinder
case class PreAll(location: Option[Location], pretypes: List[PreType], vl: PreVl, fma: PreExpr) extends PreBinder
case class PreEx(location: Option[Location], pretypes: List[PreType], vl: PreVl, fma: PreExpr) extends PreBinder
case class PreNumexpr(location: Option[Location], patnumexpr: PreExpr) extends PreExpr
case class PreNumint(location: Option[Location]) extends PreExpr
case class PreNumstring(location: Option[Location]) extends PreExpr
case class PreTupSel(location: Option[Location]) extends PreExpr
case class PreTupUpd(location: Option[Location]) extends PreExpr
trait UnaryExpr extends PreExpr { def fma: PreExpr }
case class PrimedXov(location: Option[Location], fma: PreExpr) extends PreExpr
trait BinaryExpr extends PreExpr { def fma1: PreExpr; def fma2: PreExpr }
trait ProgWithPostCondition extends PreExpr { def prog: PreProg; def fma: PreExpr }
case class PreBox(location: Option[Location], prog: PreProg, fma: PreExpr) extends ProgWithPostCondition
case class PreDia(location: Option[Location], prog: PreProg, fma: PreExpr) extends ProgWithPostCondition
case class PreRgbox(location: Option[Location], vl: PreVl, rely: PreExpr, guar: PreExpr, inv: PreExpr, prog: PreProg, fma: PreExpr) extends PreExpr
case class PreRgdia(location: Option[Location], vl: PreVl, rely: PreExpr, guar: PreExpr, inv: PreExpr, run: PreExpr, prog: PreProg, fma: PreExpr) extends PreExpr
case class PreVarprogexpr(location: Option[Location], vl: PreVl, prog: PreProg) extends PreExpr

abstract class PreVl extends KivType { def location: Option[Location] = None }
case class PreVl1(patvarlist1: List[PreExpr]) extends PreVl

abstract class PreVdecl extends KivType { def location: Option[Location] = None; def patvar: PreExpr }
case class PreVardecl(patvar: PreExpr, patterm: PreExpr) extends PreVdecl
case class PreRvardecl(patvar: PreExpr) extends PreVdecl
abstract class PreVdl extends KivType { def location: Option[Location] = None }
case class PreVdl1(patvdecllist1: List[PreVdecl]) extends PreVdl

abstract class PreAssign extends KivType { def location: Option[Location] = None; def patvar: PreExpr }
case class PreAsg(patvar: PreExpr, patterm: PreExpr) extends PreAssign
case class PreRasg(patvar: PreExpr) extends PreAssign
case class PreCasg(patvar: PreExpr, patterm: PreExpr) extends PreAssign

case class PreApl(value_parameters: List[PreExpr], variable_parameters: List[PreExpr], return_parameters: List[PreExpr]) extends KivType {
  def location: Option[Location] = None
}
case class PreFpl(valueparams: List[PreXov], varparams: List[PreXov], outparams: List[PreXov]) extends KivType {
  def location: Option[Location] = None
}
case class PreProc(proc: Proc, loc: Location) extends KivType {
  def location = Option(loc)
}

// ---------------------------------------------------------------- programs

abstract class PreProg extends KivType
trait NullaryProg extends PreProg
trait UnaryProg extends PreProg { def prog: PreProg }
trait BinaryProg extends PreProg { def prog1: PreProg; def prog2: PreProg }
trait Interleaving extends PreProg { def prog1: PreProg; def prog2: PreProg }
trait IfConstruct extends PreProg { def bxp: PreExpr; def prog1: PreProg; def prog2: Option[PreProg] }
trait WhileConstruct extends PreProg { def bxp: PreExpr; def prog: PreProg }
trait PreVblock extends PreProg { def patvdl: PreVdl; def prog: PreProg }

case class PreSkip(location: Option[Location]) extends NullaryProg
case class PreAbort(location: Option[Location]) extends NullaryProg
case class PrePblocked(location: Option[Location]) extends NullaryProg
case class PreParasgmv(location: Option[Location]) extends NullaryProg
case class PreProgmv(location: Option[Location]) extends NullaryProg
case class PreParasg1(location: Option[Location], patassignlist1: List[PreAssign]) extends PreProg
case class PreParasg3(location: Option[Location], patassignlist1: List[PreAssign], patassignlist2: List[PreAssign]) extends PreProg
case class PreCall(location: Option[Location], proc: PreProc, patapl: PreApl) extends PreProg
case class PrePrecall(location: Option[Location], apl: PreApl) extends PreProg
case class PreBcall(location: Option[Location], patapl: PreApl, patcxp: PreExpr) extends PreProg
case class PreAwait(location: Option[Location], patbxp: PreExpr) extends PreProg
case class PreExprprog(location: Option[Location], patfma: PreExpr) extends PreProg
case class PreAssert(location: Option[Location], fma: PreExpr) extends PreProg
case class PreThrow(location: Option[Location]) extends PreProg
case class PreReturnProg(location: Option[Location]) extends PreProg
case class PreAnnotation(location: Option[Location], assertionlist: List[PreAssertion]) extends PreProg with PreParts {
  def alltokenlocations: List[Location] = location.toList
  override def parts = assertionlist.flatMap(_.exprs)
}
case class PreAnnotated(location: Option[Location], assertions: PreAnnotation, optprog: Option[PreProg]) extends PreProg {
  def optlabel: Option[StringAndLocation] = None
}
case class PreLabeled(label: StringAndLocation, optprog: Option[PreProg]) extends PreProg {
  def location = Some(label.loc)
}
case class PreChoose(location: Option[Location], patchoosevl: PreVl, prog: PreProg, prog2: Option[PreProg]) extends PreProg {
  def patbxp: PreExpr = null
}
case class PreItlchoose(location: Option[Location], patchoosevl: PreVl, prog: PreProg, prog2: Option[PreProg]) extends PreProg
case class PreLet(location: Option[Location], patvdl: PreVdl, prog: PreProg, keywords: List[StringAndLocation]) extends PreVblock
case class PreItllet(location: Option[Location], patvdl: PreVdl, prog: PreProg, keywords: List[StringAndLocation]) extends PreVblock
case class PrePstar(prog: PreProg, location: Option[Location]) extends UnaryProg
case class PreWhen(location: Option[Location], prog: PreProg) extends UnaryProg
case class PreAtomic(prog: PreProg) extends PreProg {
  def location: Option[Location] = prog.location
  def expr: PreExpr = null
}
case class PreComp(prog1: PreProg, prog2: PreProg) extends BinaryProg {
  def location: Option[Location] = for (a <- prog1.location; b <- prog2.location)
    yield Location(a.line, a.column, a.position, b.position + b.length - a.position)
}
case class PreRpar(prog1: PreProg, prog2: PreProg) extends BinaryProg { def location: Option[Location] = None }
case class PreSpar(prog1: PreProg, prog2: PreProg) extends BinaryProg { def location: Option[Location] = None }
case class PreApar(prog1: PreProg, prog2: PreProg) extends BinaryProg { def location: Option[Location] = None }
case class PrePor(prog1: PreProg, prog2: PreProg) extends BinaryProg { def location: Option[Location] = None }
case class PreItlpor(prog1: PreProg, prog2: PreProg) extends BinaryProg { def location: Option[Location] = None }
case class PreIpar(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreIparl(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreIparr(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreIparlb(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreIparrb(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreNfipar(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreNfiparl(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreNfiparr(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreNfiparlb(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreNfiparrb(location: Option[Location], prog1: PreProg, prog2: PreProg) extends Interleaving
case class PreIf(bxp: PreExpr, prog1: PreProg, prog2: Option[PreProg], location: Option[Location]) extends IfConstruct
case class PreItlIf(bxp: PreExpr, prog1: PreProg, prog2: Option[PreProg], location: Option[Location]) extends IfConstruct
case class PreWhile(bxp: PreExpr, prog: PreProg, location: Option[Location]) extends WhileConstruct
case class PreItlWhile(bxp: PreExpr, prog: PreProg, location: Option[Location]) extends WhileConstruct
case class PreLoop(prog: PreProg, cxp: PreExpr, location: Option[Location]) extends PreProg
case class PreForall(patforallvl: PreVl, prog: PreProg, location: Option[Location]) extends PreProg {
  def patbxp: PreExpr = null
}
case class PreCatch(prog: PreProg)
case class PreTryCatch(prog: PreProg, handlers: List[PreCatch]) extends PreProg with PreParts {
  def location: Option[Location] = prog.location
  override def parts = prog :: handlers.map(_.prog)
}

// ---------------------------------------------------------------- assertions

abstract class PreAssertionScope
case class PreSpecScope(specs: List[StringAndLocation]) extends PreAssertionScope
case class PreProofScope(proofs: List[StringAndLocation]) extends PreAssertionScope

abstract class PreAssertion {
  def _scope: PreAssertionScope
  def locations: List[Location] = exprs.flatMap(_.locations)
  def scope: PreAssertionScope = _scope
  def exprs: List[PreExpr] = Nil
}
case class PreCallassert(_scope: PreAssertionScope) extends PreAssertion
case class PreSkipCallassert(_scope: PreAssertionScope) extends PreAssertion
case class PreWfassert(wfbound: PreExpr, _scope: PreAssertionScope) extends PreAssertion { override def exprs = List(wfbound) }
case class PreWfinvassert(invariant: PreExpr, wfbound: PreExpr, _scope: PreAssertionScope) extends PreAssertion { override def exprs = List(invariant, wfbound) }
case class PreStructassert(structbound: PreExpr, _scope: PreAssertionScope) extends PreAssertion { override def exprs = List(structbound) }
case class PreInvassert(invariant: PreExpr, _scope: PreAssertionScope) extends PreAssertion { override def exprs = List(invariant) }
case class PreCutassert(cutfma: PreExpr, _scope: PreAssertionScope) extends PreAssertion { override def exprs = List(cutfma) }
case class PreSubst(vars: List[PreExpr], terms: List[PreExpr])
case class PreContractassert(subst: PreSubst, _scope: PreAssertionScope) extends PreAssertion { override def exprs = subst.vars ++ subst.terms }
case class PreApplyContractassert(specnameLoc: Option[StringAndLocation], instnameLoc: Option[StringAndLocation], lemmanameLoc: StringAndLocation,
                                  followupAssert: Option[PreAssertion], _scope: PreAssertionScope) extends PreAssertion
