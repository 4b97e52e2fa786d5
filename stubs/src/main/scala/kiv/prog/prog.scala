// Stand-in for the KIV system: KIV's procedures and declarations.
package kiv.prog

import kiv.expr.{Expr, Type, Xov}
import kiv.parser.{Location, PreProg}
import kiv.signature.Sigentry

abstract class AnyProc extends Sigentry {
  def procsym: Symbol
}

case class Mode(mvalueparams: List[Type], mvarparams: List[Type], moutparams: List[Type])

case class Proc(procsym: Symbol, mode: Mode) extends AnyProc

case class NewProc(procsym: Symbol) extends AnyProc

/** A type-checked program. */
abstract class Prog extends Serializable
case object Skip extends Prog
case object Abort extends Prog
case class Asg(vars: List[Xov], terms: List[Expr]) extends Prog
case class Comp(prog1: Prog, prog2: Prog) extends Prog
case class If(bxp: Expr, prog1: Prog, prog2: Prog) extends Prog
case class While(bxp: Expr, prog: Prog) extends Prog
case class Let(vars: List[Xov], terms: List[Expr], prog: Prog) extends Prog
case class Call(proc: Proc, valueargs: List[Expr], varargs: List[Xov], outargs: List[Xov]) extends Prog

class Fpl(val fvalueparams: List[Xov], val fvarparams: List[Xov], val foutparams: List[Xov]) extends Serializable {
  def allparams: List[Xov] = fvalueparams ++ fvarparams ++ foutparams
}

class Procdecl(val proc: Proc, val fpl: Fpl, val localvars: List[Xov]) extends Serializable {
  def allvars: List[Xov] = (fpl.allparams ++ localvars).distinct
}

/** A declaration of a procedure; preprog is the located program it was parsed from. */
class Anydeclaration(val declname: String, val declprocdecl: Procdecl, @transient val preprog: PreProg, val location: Location) extends Serializable {
  def declproc: Proc = declprocdecl.proc
}

class Annotationdeclaration(declname: String, declprocdecl: Procdecl, preprog: PreProg, location: Location)
  extends Anydeclaration(declname, declprocdecl, preprog, location)

class Opdeclaration(declname: String, declprocdecl: Procdecl, preprog: PreProg, location: Location, val decltype: Any)
  extends Anydeclaration(declname, declprocdecl, preprog, location)

class GeneratedOperation
