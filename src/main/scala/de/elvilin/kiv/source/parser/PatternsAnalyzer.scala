/*
 * Gathers every expression in a list of parsed patterns and indexes its variables, operators,
 * procedures, type constructors, metavariables and keywords by source range, filling the maps that
 * SpecMapsAnalyzer declares. The expression lists are extracted once at construction, and each map
 * is a lazy val built on first access. Entries without a location are dropped, and if two entries
 * share a range, toMap keeps the later one.
 */
package de.elvilin.kiv.source.parser

import de.elvilin.kiv.ui.Console
import kiv.expr.Xov
import kiv.parser.{Location, PreAnyXov, PreExpr, PreOp, PrePattern, PrePolyTermmv, PreProc, PreSigOp, PreSigTyCo, PreTyCo, PreType, StringAndLocation}
import kiv.prog.Proc

class PatternsAnalyzer(
                        val patternlist : List[PrePattern],
                        val procnameMap: Map[String, Proc], //whis is externally given
                        val specvars: List[Xov]
                      ) extends SpecMapsAnalyzer {
  private val preexprs: List[PreExpr] = patternlist.flatMap(_.getAllPreExprs)
  private val prexovs: List[PreAnyXov] = preexprs.flatMap(_.getAllPreAnyXov)
  private val preops: List[PreOp] = preexprs.flatMap(_.getAllPreOp)
  private val preprocs: List[PreProc] = preexprs.flatMap(_.getAllPreProc(procnameMap))
  private val pretypes: List[PreType] = preexprs.flatMap(_.getAllPreTypes)
  private val metavars: List[PrePolyTermmv] = preexprs.flatMap(_.getAllMetaVars)

  /**
   * Patterns carry no type or operation definitions, so these two maps are always empty.
   */
  def typesMap: Map[Range, PreSigTyCo] = Map.empty
  def opdefMap: Map[Range, PreSigOp] = Map.empty

  /**
   * A variable counts as declared if its prefix symbol, or that symbol in lower case, matches a
   * spec variable's prefix; for example, a pattern variable X matches a declared x.
   */
  override lazy val variableMap: Map[Range, VariableToken] = prexovs.filter(_.location.isDefined).map(prexov => {
    val prexovRange =  prexov.location.get.toRange
    val declaredXovPrefixSyms = specvars.map(_.prefixsym)
    val xovSym = prexov.prefixsym
    val lowercaseXovSym = Symbol(xovSym.name.toLowerCase)
    val token =
      if(declaredXovPrefixSyms.contains(xovSym) || declaredXovPrefixSyms.contains(lowercaseXovSym))
        new DeclaredVariableToken(prexov)
      else new UndeclaredVariableToken(prexov)
    prexovRange -> token
  }).toMap

  override lazy val keywordMap: Map[Range, StringAndLocation] = {
    val patternKeywords = patternlist.flatMap(_.keywords)
    patternKeywords.map(strloc => strloc.loc.toRange -> strloc).toMap
  }

  override lazy val procMap: Map[Range, PreProc] = preprocs.flatMap(preproc => {
    if (preproc.location.isDefined)
      Some(preproc.location.get.toRange -> preproc)
    else {
      // Procedures without a location are reported on the error console, while operators and
      // metavariables without one are skipped silently.
      Console.error.println(s"Location from anyproc: $preproc is missing")
      None
    }
  }).toMap

  override lazy val preopMap: Map[Range, PreOp] = preops.flatMap(preop => {
    if(preop.location.isEmpty)
      None
    else
      Some(preop.location.get.toRange -> preop)
  }).toMap

  override lazy val pretycoMap: Map[Range, PreTyCo] = {
    val premap: Map[Range, PreTyCo] = pretypes.flatMap(pretype => {
      pretype.pretycos.map(pretyco => pretyco.pretycosymloc.loc.toRange -> pretyco)
    }).toMap
    // Type constructors whose range is empty are removed.
    premap.filterNot(_._1.length == 0)
  }

  override lazy val metavarMap: Map[Range, MetaVariableToken] = metavars.flatMap(mv => {
    if(mv.location.isEmpty)
      None
    else
    Some(Location.OptLocation(mv.location).get.toRange -> new ExprMetaVariableToken(mv))
  }).toMap
}
