// Stand-in for the KIV system: the entry points of KIV's parser for specification, sequents,
// formulas and patterns files, and the building of a type-checked specification.
package kiv.parser

import kiv.expr.{Funtype, Op, Sort, TyCo, Xov}
import kiv.prog.{Anydeclaration, Mode, Proc}
import kiv.signature.{Currentsig, Parsersig, Signature, globalsig}
import kiv.spec.{BasicSpec3, EnrichedSpec3, Gen, Spec, SpecfunsSpec, Theorem}
import kiv.util.{Signatureerror, Typeerror}
import scala.collection.mutable.ListBuffer

/** The parser state the lexer is given; its signature tells the kinds of names apart. */
class Parse(x: AnyRef, l: List[_], m: Map[_, _], val sig: Parsersig)

object Parse {
  private def signature(cs: Currentsig) = new Signature(cs.sortlist, cs.oplist, cs.varlist, cs.proclist)

  private def check(p: Parser): Unit = if (p.errors.nonEmpty) throw new Typeerror(p.errors.toList)

  /** "enrich A, B with" or "specification", then signature sections, axioms, declarations and "end". */
  def parse_prespec(text: String, specs: List[(String, Spec)]): (PreSpec, String => Spec) = {
    val p = new Parser(text, Signature.empty_signature)
    val (keywords, specrefs, potentialProcs) = (ListBuffer[StringAndLocation](), ListBuffer[PreSpecRef](), ListBuffer[SymbolAndLocation]())
    val (toplevelTypeDefs, toplevelOpdefs) = (ListBuffer[PreSigTyCo](), ListBuffer[PreSigOp]())
    val (toplevelTypes, toplevelExprs) = (ListBuffer[PreType](), ListBuffer[PreExpr]())
    val (axioms, decls, gens) = (ListBuffer[PreSeqTheorem](), ListBuffer[(PreDeclaration, Anydeclaration)](), ListBuffer[Gen]())
    val enrich = p.at("enrich")
    keywords += p.keyword(if (enrich) "enrich" else "specification")
    val subspecs = if (!enrich) Nil else {
      val names = p.sepBy(",")(p.name("specification name"))
      keywords += p.keyword("with")
      names.map { t =>
        specrefs += PreSpecRef(p.sal(t))
        specs.find(_._1 == t.text).map(_._2).getOrElse(throw new Signatureerror(List("unknown specification " + t.text), Some(t.location)))
      }
    }
    p.base = subspecs.map(_.specsignature).foldLeft(Signature.empty_signature)(_ ++ _)

    def names(): List[(Terminal, Symbol)] = p.sepBy(",") { val t = p.name("name"); (t, p.declare(t)) }
    def sort(): Sort = { val (s, tyco) = p.sortref(); toplevelTypes += PreType(List(tyco), Some(tyco.pretycosymloc.loc)); s }
    def sortlist(sep: String): List[PreTyCo] = p.sepBy(sep)(p.sortref()._2)
    def ops(ns: List[(Terminal, Symbol)], typ: kiv.expr.Type, tycos: List[PreTyCo]): Unit = {
      if (tycos.nonEmpty) toplevelTypes += PreType(tycos, None)
      for ((t, sym) <- ns) {
        p.ops :+= Op(sym, typ, 0)
        toplevelOpdefs += PreSigOp(SymbolAndLocation(sym, t.location), None, PreType(tycos, None), typ)
      }
    }
    def generated(): Unit = {
      val s = sort()
      keywords += p.keyword("generated")
      keywords += p.keyword("by")
      val cons = p.sepBy(",") {
        val t = p.name("constructor")
        p.findOp(t.text).filter(op => (op.typ match { case Funtype(_, r) => r; case r => r }) == s) match {
          case Some(op) => toplevelExprs += PreOp(Some(t.location), op); op
          case None => throw new Signatureerror(List(t.text + " is no constructor of " + s.sortstring), Some(t.location))
        }
      }
      gens += Gen(List(s), cons.filter(op => Funtype.unapply(op.typ).isEmpty), cons.filter(op => Funtype.unapply(op.typ).isDefined))
    }

    val sections = List("sorts", "constants", "functions", "predicates", "variables", "procedures")
    while (sections.exists(p.at(_))) {
      val section = p.next()
      keywords += p.sal(section)
      while (p.isName() || p.peek.getId == Terminals.T_PROC_SYM) {
        if (p.at("generated", p.peekAt(1))) generated()
        else section.text match {
          case "sorts" => for ((t, sym) <- names()) {
            p.sorts :+= TyCo(sym, 0)
            toplevelTypeDefs += PreSigTyCo(SymbolAndLocation(sym, t.location), 0)
          }
          case "constants" => val ns = names(); p.expect(":"); val (s, tyco) = p.sortref(); ops(ns, s, List(tyco))
          case "functions" =>
            val ns = names(); p.expect(":")
            val args = sortlist("\u00d7"); p.expect("\u2192"); val (res, tyco) = p.sortref()
            ops(ns, Funtype(args.map(a => Sort(a.pretycosymloc.sym)), res), args :+ tyco)
          case "predicates" =>
            val ns = names(); p.expect(":")
            val args = sortlist("\u00d7")
            ops(ns, Funtype(args.map(a => Sort(a.pretycosymloc.sym)), globalsig.bool), args)
          case "variables" =>
            val ns = names(); p.expect(":"); val s = sort()
            for ((t, sym) <- ns) { val x = Xov(sym, s, false); p.vars :+= x; toplevelExprs += PreXov(Some(t.location), x, "") }
          case "procedures" =>
            val t = if (p.peek.getId == Terminals.T_PROC_SYM) p.next() else p.fail("procedure expected")
            val sym = p.declare(t)
            val mode = p.groups(p.sortref()._2)
            toplevelTypes ++= mode.filter(_.nonEmpty).map(PreType(_, None))
            val List(v, r, o) = mode.map(_.map(a => Sort(a.pretycosymloc.sym)))
            p.procs :+= Proc(sym, Mode(v, r, o))
            potentialProcs += SymbolAndLocation(sym, t.location)
        }
        p.expect(";")
      }
    }
    // The keyword axioms is no keyword of the parse tree: the editor finds it as a terminal.
    if (p.accept("axioms").isDefined) while (p.isName()) axioms += p.theorem(Nil)
    if (p.at("declaration")) {
      keywords += p.keyword("declaration")
      while (p.isName()) decls += p.declaration()
    }
    keywords += p.keyword("end")
    keywords += p.keyword(if (enrich) "enrich" else "specification")
    if (!p.atEnd) p.fail("end of file expected")

    val (theorems, declarations) = (axioms.toList, decls.toList)
    val prespec = new PreSpec(keywords.toList, specrefs.toList, toplevelTypeDefs.toList, toplevelOpdefs.toList, toplevelTypes.toList,
      toplevelExprs.toList, theorems, declarations.map(_._1), potentialProcs.toList)
    val tospec = (name: String) => {
      check(p)
      val spec: SpecfunsSpec = if (enrich) new EnrichedSpec3 else new BasicSpec3
      spec.specname = name
      spec.top_signature = p.own
      spec.specsignature = p.base ++ p.own
      spec.specvars = spec.specsignature.varlist
      spec.top_decls = declarations.map(_._2)
      spec.decllist = spec.top_decls
      spec.specgens = subspecs.flatMap(_.specgens).distinct ++ gens.toList
      spec.theoremlist = theorems.map(t => new Theorem(t.theoremname.str, Resolve.seq(t.preSeq)))
      spec: Spec
    }
    (prespec, tospec)
  }

  /** The entries after the header keyword, up to the end; an empty file has none. */
  private def entries[A](p: Parser, header: String)(entry: List[StringAndLocation] => A): List[A] =
    if (p.atEnd) Nil else {
      var kw = List(p.keyword(header))
      val res = ListBuffer[A]()
      while (!p.atEnd) { res += entry(kw); kw = Nil }
      check(p)
      res.toList
    }

  /** "lemmas", then named sequents with their used-for flags. */
  def parse_pretheoremlist(text: String, sig: Currentsig, specs: List[(String, Spec)]): List[PreTheorem] = {
    val p = new Parser(text, signature(sig))
    entries(p, "lemmas")(p.theorem(_)).map { t => Resolve.seq(t.preSeq); t }
  }

  /** "formulas", then named formulas. */
  def parse_preformulas(text: String, sig: Currentsig, specs: List[(String, Spec)]): List[PreTheorem] = {
    val p = new Parser(text, signature(sig))
    entries(p, "formulas")(p.theorem(_, formulaonly = true)).map { t => Resolve.seq(t.preSeq); t }
  }

  /** "patterns", then sequents in which $name stands for any term. */
  def parse_prepatterns(text: String, sig: Currentsig): List[PrePattern] = {
    val p = new Parser(text, signature(sig), metavars = true)
    entries(p, "patterns") { kw =>
      val seq = p.sequent()
      p.expect(";")
      PrePattern(kw, List(seq.patant, seq.patsuc).collect { case f: PreFl1 => f.patfmalist1 }.flatten)
    }
  }
}
