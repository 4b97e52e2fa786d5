/*
 * Builds lookup tables that map source ranges to tokens for a list of parsed theorems, so the
 * token covering a span can be found by its range. The constructor collects every pre-expression
 * once and derives variables, operations, procedures and types from it. Each lazy map then turns
 * one kind of token into range pairs on first access. Procedures are resolved through the given
 * name-to-proc map, and variables are checked against the declared spec variables.
 */
package de.elvilin.kiv.source.parser

import de.elvilin.kiv.source.analyzers.AssertionExtractor
import de.elvilin.kiv.ui.Console
import kiv.expr.Xov
import kiv.parser._
import kiv.prog.Proc

class SequentsAnalyzer(val theoremlist: List[PreTheorem],
                       override val procnameMap: Map[String, Proc],
                       override val specvars: List[Xov])
  extends SpecMapsAnalyzer
{
  /**
   * Computed eagerly at construction and shared by the lazy maps below, so each theorem's
   * expressions are walked only once.
   */
  private val preexprs = getAllPreExprFromTheoremList(theoremlist)
  private val prexovs = preexprs flatMap {_.getAllPreAnyXov}
  private val preops = preexprs flatMap {_.getAllPreOp}
  private val preprocs = preexprs flatMap { _.getAllPreProc(procnameMap) }
  private val pretypes = preexprs flatMap {_.getAllPreTypes}

  /**
   * Always returns an empty map, as does opdefMap; no signature entries are collected from
   * theorems.
   */
  def typesMap: Map[Range, PreSigTyCo] =
    Map()

  def opdefMap: Map[Range, PreSigOp] =
    Map()

  override lazy val variableMap: Map[Range, VariableToken] =
  {
    prexovs map { prexov => {
      // Calls get on the location, so a variable without a location throws here, whereas procMap
      // and preopMap skip such entries.
      val prexovRange = prexov.location.get.toRange
      val declaredXovPrefixSyms = specvars map {_.prefixsym}
      val xovSym = prexov.prefixsym
      val lowercaseXovSym = Symbol(xovSym.name.toLowerCase)
      val token: VariableToken =
        // A variable counts as declared if its prefix symbol or its lowercased form matches a spec
        // variable's prefix symbol; for example, a variable with symbol X is declared when a spec
        // variable has x.
        if (!declaredXovPrefixSyms.contains(xovSym) && !declaredXovPrefixSyms.contains(lowercaseXovSym)) {
          new UndeclaredVariableToken(prexov)
        }
        else {
          new DeclaredVariableToken(prexov)
        }
      prexovRange -> token
    }}
  }.toMap

  override lazy val keywordMap: Map[Range, StringAndLocation] = {
    val theoremKeywords = theoremlist flatMap { theorem =>
      theorem.keywords
    }
    theoremKeywords map { strloc => (strloc.loc.toRange, strloc) }
  }.toMap

  override lazy val specificationMap: Map[Range, StringAndLocation] = {
    val annotationSpecs = getAllSpecNamesFromTheorems(theoremlist)
    annotationSpecs map { strloc => (strloc.loc.toRange, strloc) }
  }.toMap

  override lazy val theoremMap: Map[Range, StringAndLocation] = {
    val theoremNames = theoremlist map { theorem => (theorem.theoremname.loc.toRange, theorem.theoremname) }
    val variantNames = theoremlist flatMap { theorem => theorem.prelemmavariants map {
      variant => (variant.variantName.loc.toRange, variant.variantName)
    }}
    val annotationTheoremNames = AssertionExtractor getAllTheoremNamesFromTheorems theoremlist
    val annotationNames = annotationTheoremNames map { annotationName => (annotationName.loc.toRange, annotationName) }
    // Order matters because toMap keeps the last pair for a repeated range: annotation names
    // override variant names, which override theorem names.
    theoremNames ++ variantNames ++ annotationNames
  }.toMap

  override lazy val simplifierFlagsMap: Map[Range, StringAndLocation] = {
    val theoremFlags = theoremlist flatMap { theorem =>
      theorem.preusedfors map { strloc => (strloc.loc.toRange, strloc) }
    }
    val variantFlags = theoremlist flatMap { theorem => theorem.prelemmavariants flatMap {
      variant => variant.variantFlags map {flag => (flag.loc.toRange, flag)}
    }}
    theoremFlags ++ variantFlags
  }.toMap

  override lazy val procMap: Map[Range, PreProc] = {
    preprocs.flatMap(preproc =>
      preproc.location match {
        case Some(location) => Some(location.toRange -> preproc)
        case None =>
          // The procedure is reported on the error console and left out of the map; preops without
          // a location are dropped without a message.
          Console.error.println(s"Location from anyproc: $preproc is missing")
          None
      }
    )
  }.toMap

  override lazy val preopMap: Map[Range, PreOp] = {
    preops.flatMap(preop => preop.location match {
      case Some(location) => Some(location.toRange -> preop)
      case None => None
    })
  }.toMap

  override lazy val programConstructsMap: Map[Range, StringAndLocation] = {
    val theoremProgramConstructs = theoremlist flatMap {_.programTokens}
    theoremProgramConstructs map { strloc => (strloc.loc.toRange, strloc) }
  }.toMap

  override lazy val annotationMap: Map[Range, Location] = {
    val annotationLocs = theoremlist flatMap {AssertionExtractor getAllAnnotationTokenLocsFromTheorem _}
    annotationLocs map { loc => loc.toRange -> loc }
  }.toMap

  override lazy val labelMap: Map[Range, LabelToken] = {
    val theoremAnnotationLabels = theoremlist flatMap {AssertionExtractor getAllLabelsFromTheorem _}
    theoremAnnotationLabels map { strloc => strloc.loc.toRange -> new LabelDefToken(strloc) }
  }.toMap

  override lazy val pretycoMap: Map[Range, PreTyCo] = {
    // When two type constructors share a range, the later one stays; entries whose range has
    // length zero are then removed.
    val premap = pretypes.flatMap(pretype => pretype.pretycos.map(pretyco => (pretyco.pretycosymloc.loc.toRange, pretyco))).toMap
    // drop type constructors with an empty source range
    premap.filterNot(x => x._1.length == 0)
  }
}
