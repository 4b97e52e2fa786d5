// Stand-in for the KIV system: KIV's parser and type checker, for the subset of the specification
// language that the stand-in reads (the README shows it). It resolves every name while it parses,
// so the pre trees hold the entries of the signature; it stops at the first syntax or signature
// error and collects the type errors, which the caller throws as one Typeerror.
package kiv.parser

import kiv.expr._
import kiv.printer.prettyprint.xpp
import kiv.prog._
import kiv.signature.{Signature, globalsig}
import kiv.signature.globalsig.bool
import kiv.util.{Parsererror, Signatureerror}
import scala.collection.mutable.ListBuffer

private[parser] class Parser(text: String, var base: Signature, metavars: Boolean = false) {
  private val toks = Lexer.scan(text, globalsig.empty_sig)
  private var i = 0
  val errors = ListBuffer[(String, Option[Location])]()

  // ---------------------------------------------------------------- terminals

  def peek: Terminal = toks(i)
  def peekAt(k: Int): Terminal = toks((i + k) min (toks.length - 1))
  def next(): Terminal = { val t = peek; if (i < toks.length - 1) i += 1; t }
  def atEnd: Boolean = peek.getId == Terminals.EOF
  def isName(t: Terminal = peek): Boolean = Terminals.names(t.getId)
  def at(s: String, t: Terminal = peek): Boolean = !isName(t) && t.text == s
  def accept(s: String): Option[Terminal] = if (at(s)) Some(next()) else None
  def expect(s: String): Terminal = accept(s).getOrElse(fail("\"" + s + "\" expected"))
  def name(what: String): Terminal = if (isName()) next() else fail(what + " expected")
  def sal(t: Terminal) = StringAndLocation(t.text, t.location)
  def keyword(s: String): StringAndLocation = sal(expect(s))
  def fail(msg: String, t: Terminal = peek): Nothing =
    throw new Parsererror(List(msg + (if (t.getId == Terminals.EOF) " at the end" else ", not \"" + t.text + "\"")), Some(t.location))
  def error(msg: String, loc: Location): Unit = errors += ((msg, Some(loc)))
  def sepBy[A](sep: String)(item: => A): List[A] = { val first = item; first :: (if (accept(sep).isDefined) sepBy(sep)(item) else Nil) }
  /** The items of a list that may be empty and ends before one of the given symbols. */
  def optlist[A](ends: String*)(item: => A): List[A] = if (ends.exists(at(_))) Nil else sepBy(",")(item)

  // ---------------------------------------------------------------- signature

  var sorts = List[TyCo]()
  var ops = List[Op]()
  var vars = List[Xov]()
  var procs = List[Proc]()
  val progtokens = ListBuffer[StringAndLocation]()
  private var scope = List[Xov]()

  def own = new Signature(sorts, ops, vars, procs)
  private def all = base ++ own
  def findSort(n: String): Option[TyCo] = (globalsig.bool_tyco :: all.sortlist).find(_.tycosym.name == n)
  def findOp(n: String): Option[Op] = (globalsig.constants ++ all.oplist).find(_.opsym.name == n)
  def findProc(n: String): Option[Proc] = all.proclist.find(_.procsym.name == n)
  /** A declared variable, or one named by a declared one and digits, as x1 by x. */
  def findVar(n: String): Option[Xov] = scope.find(_.xovsym.name == n).orElse {
    val prefix = n.reverse.dropWhile(_.isDigit).reverse
    all.varlist.find(_.xovsym.name == n).orElse(all.varlist.find(_.xovsym.name == prefix).map(v => Xov(Symbol(n), v.typ, v.flexiblep)))
  }
  def declare(t: Terminal): Symbol = {
    val n = t.text
    if (findSort(n).isDefined || findOp(n).isDefined || findProc(n).isDefined || all.varlist.exists(_.xovsym.name == n))
      throw new Signatureerror(List(n + " is declared twice"), Some(t.location))
    Symbol(n)
  }
  def sortref(): (Sort, PreTyCo) = {
    val t = name("sort")
    val tyco = findSort(t.text).getOrElse(throw new Signatureerror(List("unknown sort " + t.text), Some(t.location)))
    (tyco.toType.toSort, PreTyCo(SymbolAndLocation(tyco.tycosym, t.location), tyco.arity))
  }

  // ---------------------------------------------------------------- formulas and terms

  def compatible(a: Type, b: Type): Boolean = a == null || b == null || a == b
  def checkBool(e: PreExpr): PreExpr = {
    if (!compatible(e.typ, bool)) error("formula expected, not a term of sort " + xpp(e.typ), e.location.get)
    e
  }
  def formula(): PreExpr = checkBool(fma())
  def fma(): PreExpr = { var l = imp(); while (at("\u2194")) l = binop(l, next(), imp()); l }
  def imp(): PreExpr = { val l = or(); if (at("\u2192")) binop(l, next(), imp()) else l }
  def or(): PreExpr = { var l = and(); while (at("\u2228")) l = binop(l, next(), and()); l }
  def and(): PreExpr = { var l = unary(); while (at("\u2227")) l = binop(l, next(), unary()); l }
  def unary(): PreExpr =
    if (at("\u00ac")) { val t = next(); apply(PreOp(Some(t.location), globalsig.not_op), t.location, List(unary())) }
    else if (at("\u2200") || at("\u2203")) quantifier()
    else if (at("\u27e8") || at("[")) progfma()
    else { val l = term(); if (at("=")) binop(l, next(), term()) else l }
  def binop(l: PreExpr, t: Terminal, r: PreExpr): PreExpr = apply(PreOp(Some(t.location), globalsig.connectives(t.text)), t.location, List(l, r))

  /** f applied to args, type-checked. */
  def apply(f: PreOp, loc: Location, args: List[PreExpr]): PreExpr = {
    val ap = PreAp(Some(loc), f, args)
    f.op.typ match {
      case Funtype(ats, res) =>
        if (args.length != ats.length) error(f.opsym.name + " needs " + ats.length + " argument" + (if (ats.length == 1) "" else "s") + ", not " + args.length, loc)
        else if (f.op == globalsig.eq_rop) {
          if (!compatible(args(0).typ, args(1).typ)) error("both sides of = must have one sort, not " + xpp(args(0).typ) + " and " + xpp(args(1).typ), loc)
        } else for ((a, t) <- args zip ats if !compatible(a.typ, t)) error(xpp(t) + " expected, not " + xpp(a.typ), a.location.get)
        ap.typ = res
      case _ =>
    }
    ap
  }

  /** A term followed by selectors: t.sel is the function .sel applied to t. */
  def term(): PreExpr = {
    var e = primary()
    while (isName() && peek.text.startsWith(".")) {
      val s = next()
      e = apply(PreOp(Some(s.location), findOp(s.text).getOrElse(throw new Signatureerror(List("unknown selector " + s.text), Some(s.location)))), s.location, List(e))
    }
    e
  }

  def primary(): PreExpr = {
    val t = next()
    if (at("(", t)) { val e = fma(); expect(")"); e }
    else if (t.getId == Terminals.T_METAVAR && metavars) PrePolyTermmv(Some(t.location), Symbol(t.text))
    else if (t.getId == Terminals.T_PRIMEDXOV || t.getId == Terminals.T_OLDXOV) {
      val n = t.text.takeWhile(c => c != '\'' && c != '`')
      val loc = Location(t.getLine, t.getColumn, t.getPosition, n.length)
      PreXov(Some(loc), findVar(n).getOrElse { error("unknown variable " + n, loc); Xov(Symbol(n), null, false) }, t.text.drop(n.length))
    } else if (isName(t) && at("(")) {
      next()
      val args = sepBy(",")(fma())
      expect(")")
      findOp(t.text) match {
        case Some(op) if Funtype.unapply(op.typ).isDefined => apply(PreOp(Some(t.location), op), t.location, args)
        case _ => error(t.text + " is no function", t.location); PreAp(Some(t.location), PreOp(Some(t.location), Op(Symbol(t.text), null, 0)), args)
      }
    } else if (isName(t)) {
      val n = t.text
      scope.find(_.xovsym.name == n).map(x => PreXov(Some(t.location), x, "")).orElse(findOp(n).map { op =>
        val e = PreOp(Some(t.location), op)
        if (Funtype.unapply(op.typ).isDefined) { error(n + " needs arguments", t.location); e.typ = null }
        e
      }).orElse(findVar(n).map(x => PreXov(Some(t.location), x, ""))).getOrElse {
        error("unknown name " + n, t.location)
        PreXov(Some(t.location), Xov(Symbol(n), null, false), "")
      }
    } else fail("term expected", t)
  }

  def quantifier(): PreExpr = {
    val q = next()
    val types = ListBuffer[PreType]()
    val vl = sepBy(",") {
      val t = name("variable")
      val xov = if (accept(":").isDefined) {
        val (s, tyco) = sortref()
        types += PreType(List(tyco), Some(tyco.pretycosymloc.loc))
        Xov(Symbol(t.text), s, false)
      } else findVar(t.text).getOrElse { error("variable " + t.text + " needs a sort", t.location); Xov(Symbol(t.text), null, false) }
      PreXov(Some(t.location), xov, "")
    }
    expect(".")
    val body = scoped(vl.map(_.xov))(formula())
    val e = if (q.text == "\u2200") PreAll(Some(q.location), types.toList, PreVl1(vl), body) else PreEx(Some(q.location), types.toList, PreVl1(vl), body)
    e.typ = bool
    e
  }
  def scoped[A](xs: List[Xov])(body: => A): A = { val saved = scope; scope = xs ++ scope; try body finally scope = saved }

  def progfma(): PreExpr = {
    val open = next()
    progtokens += sal(open)
    val box = open.text == "["
    val p = prog()
    progtokens += sal(expect(if (box) "]" else "\u27e9"))
    val f = checkBool(unary())
    val e = if (box) PreBox(Some(open.location), p, f) else PreDia(Some(open.location), p, f)
    e.typ = bool
    e
  }

  // ---------------------------------------------------------------- programs

  val locals = ListBuffer[Xov]()
  private def ptok(t: Terminal): Terminal = { progtokens += sal(t); t }
  def variable(t: Terminal): PreXov = PreXov(Some(t.location), findVar(t.text).getOrElse {
    error("unknown variable " + t.text, t.location); Xov(Symbol(t.text), null, false)
  }, "")
  def checkType(e: PreExpr, typ: Type): Unit =
    if (!compatible(e.typ, typ)) error(xpp(typ) + " expected, not " + xpp(e.typ), e.location.get)

  def prog(): PreProg = {
    val p = stmt()
    if (accept(";").isEmpty || at("}")) p else PreComp(p, prog())
  }

  def stmt(): PreProg = {
    val t = peek
    val loc = Some(t.location)
    if (at("skip")) { ptok(next()); PreSkip(loc) }
    else if (at("abort")) { ptok(next()); PreAbort(loc) }
    else if (at("{")) { next(); val p = prog(); expect("}"); p }
    else if (at("if")) {
      ptok(next())
      val b = formula()
      ptok(expect("then"))
      val p1 = stmt()
      PreIf(b, p1, accept("else").map { e => ptok(e); stmt() }, loc)
    } else if (at("while")) {
      ptok(next())
      val b = formula()
      ptok(expect("do"))
      PreWhile(b, stmt(), loc)
    } else if (at("let")) {
      val keywords = List(sal(ptok(next())))
      val decls = sepBy(",") {
        val v = name("variable")
        expect("=")
        val init = fma()
        val x = PreXov(Some(v.location), findVar(v.text).getOrElse(Xov(Symbol(v.text), init.typ, false)), "")
        checkType(init, x.xov.typ)
        PreVardecl(x, init)
      }
      val in = sal(ptok(expect("in")))
      val xs = decls.map(_.patvar.asInstanceOf[PreXov].xov)
      locals ++= xs
      PreLet(loc, PreVdl1(decls), scoped(xs)(stmt()), keywords :+ in)
    } else if (t.getId == Terminals.T_PROC_SYM) call()
    else if (isName(t)) {
      val asgs = sepBy(",") {
        val x = variable(name("variable"))
        ptok(expect(":="))
        val e = fma()
        checkType(e, x.xov.typ)
        PreAsg(x, e)
      }
      PreParasg1(Some(asgs.head.patvar.location.get), asgs)
    } else fail("program expected")
  }

  /** The groups of arguments of a call or a declaration: value; var; out. */
  def groups[A](item: => A): List[List[A]] = {
    expect("(")
    var gs = List(optlist(";", ")")(item))
    while (gs.length < 3 && accept(";").isDefined) gs :+= optlist(";", ")")(item)
    expect(")")
    gs ++ List.fill(3 - gs.length)(Nil)
  }

  def modeOf(proc: Proc): List[List[Type]] = List(proc.mode.mvalueparams, proc.mode.mvarparams, proc.mode.moutparams)

  def checkArgs(proc: Proc, args: List[List[PreExpr]], loc: Location): Unit =
    if (args.map(_.length) != modeOf(proc).map(_.length))
      error(proc.procsym.name + " has the mode " + xpp(proc.mode) + ", not " + args.map(_.length).mkString("; ") + " arguments", loc)
    else for ((as, ts) <- args zip modeOf(proc); (a, typ) <- as zip ts) checkType(a, typ)

  def call(): PreProg = {
    val p = next()
    val args = groups(fma())
    for (a <- args.tail.flatten if !a.isInstanceOf[PreXov]) error("variable expected", a.location.get)
    val proc = findProc(p.text).getOrElse { error("unknown procedure " + p.text, p.location); Proc(Symbol(p.text), Mode(Nil, Nil, Nil)) }
    if (findProc(p.text).isDefined) checkArgs(proc, args, p.location)
    PreCall(Some(p.location), PreProc(proc, p.location), PreApl(args(0), args(1), args(2)))
  }

  // ---------------------------------------------------------------- theorems and declarations

  /** name: sequent; [used for: flags;] — or name: formula; in a formulas file. */
  def theorem(header: List[StringAndLocation], formulaonly: Boolean = false): PreSeqTheorem = {
    val nm = name("theorem name")
    expect(":")
    progtokens.clear()
    val seq = if (formulaonly) fl(Nil, List(formula()), None) else sequent()
    expect(";")
    val keywords = ListBuffer(header: _*)
    val flags = if (formulaonly || !at("used")) Nil else {
      keywords += keyword("used")
      keywords += keyword("for")
      expect(":")
      val f = sepBy(",")(sal(name("flag")))
      expect(";")
      f
    }
    val th = PreSeqTheorem(sal(nm), keywords.toList, seq, progtokens.toList)
    th._preusedfors = flags
    th
  }

  def fl(ant: List[PreExpr], suc: List[PreExpr], loc: Option[Location]): PreSeq = {
    val seq = PreSeq(PreFl1(None, ant, Nil, Nil, Nil), PreFl1(None, suc, Nil, Nil, Nil))
    seq.location = loc.orElse(suc.headOption.flatMap(_.location))
    seq
  }

  /** [formulas] ⊦ [formulas], or a single formula. */
  def sequent(): PreSeq = {
    val ant = if (at("\u22a6")) Nil else sepBy(",")(formula())
    accept("\u22a6") match {
      case Some(t) => fl(ant, if (at(";")) Nil else sepBy(",")(formula()), Some(t.location))
      case None if ant.length == 1 => fl(Nil, ant, None)
      case None => fail("\"\u22a6\" expected")
    }
  }

  /** name: p#(value params; var params; out params) { program } */
  def declaration(): (PreRegularDeclaration, Anydeclaration) = {
    val nm = name("declaration name")
    expect(":")
    val p = if (peek.getId == Terminals.T_PROC_SYM) next() else fail("procedure expected")
    val proc = findProc(p.text).getOrElse(throw new Signatureerror(List("unknown procedure " + p.text), Some(p.location)))
    val params = groups(variable(name("variable")))
    checkArgs(proc, params, p.location)
    progtokens.clear()
    locals.clear()
    expect("{")
    val body = prog()
    expect("}")
    accept(";")
    val List(v, r, o) = params
    val pre = PreRegularDeclaration(sal(nm), Nil, PreProcdecl(PreProc(proc, p.location), PreFpl(v, r, o), body), progtokens.toList)
    val fpl = new Fpl(v.map(_.xov), r.map(_.xov), o.map(_.xov))
    (pre, new Anydeclaration(nm.text, new Procdecl(proc, fpl, locals.toList.distinct.filterNot(fpl.allparams.contains)), body, p.location))
  }
}

/** The type-checked expressions and programs of pre trees. */
private[parser] object Resolve {
  def expr(e: PreExpr): Expr = e match {
    case x: PreXov => if (x.primes.isEmpty) x.xov else Xov(Symbol(x.xov.xovstring + x.primes), x.xov.typ, x.xov.flexiblep)
    case o: PreOp => o.op
    case PreAp(_, f, args) => Ap(expr(f), args.map(expr))
    case PreAll(_, _, PreVl1(vl), f) => All(vl.map(expr(_).asInstanceOf[Xov]), expr(f))
    case PreEx(_, _, PreVl1(vl), f) => Ex(vl.map(expr(_).asInstanceOf[Xov]), expr(f))
    case PreDia(_, p, f) => Dia(prog(p), expr(f))
    case PreBox(_, p, f) => Box(prog(p), expr(f))
  }
  private def xov(e: PreExpr): Xov = expr(e).asInstanceOf[Xov]
  def prog(p: PreProg): Prog = p match {
    case _: PreSkip => Skip
    case _: PreAbort => Abort
    case PreParasg1(_, asgs) => Asg(asgs.map(a => xov(a.patvar)), asgs.collect { case PreAsg(_, t) => expr(t) })
    case PreComp(p1, p2) => Comp(prog(p1), prog(p2))
    case PreIf(b, p1, p2, _) => If(expr(b), prog(p1), p2.map(prog).getOrElse(Skip))
    case PreWhile(b, p1, _) => While(expr(b), prog(p1))
    case PreLet(_, PreVdl1(ds), p1, _) => Let(ds.map(d => xov(d.patvar)), ds.collect { case PreVardecl(_, t) => expr(t) }, prog(p1))
    case PreCall(_, pp, PreApl(v, r, o)) => Call(pp.proc, v.map(expr), r.map(xov), o.map(xov))
  }
  def seq(s: PreSeq): kiv.proof.Seq = {
    def fmas(fl: PreFl) = fl match { case f: PreFl1 => f.patfmalist1.map(expr); case _ => Nil }
    val res = kiv.proof.Seq(fmas(s.patant), fmas(s.patsuc))
    s.resseq = res
    res
  }
}
