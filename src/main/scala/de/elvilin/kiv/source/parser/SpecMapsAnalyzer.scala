/*
 * Maps source ranges of a parsed specification to typed tokens, and maps signature entries back to
 * the places they occur. Each range-keyed map is wrapped in a lookup function, and getToken tries
 * these functions in the tokenFcts order, returning the first hit. Location lookups go the other
 * way: variables use a lazily grouped symbol index, while procedures and operations are found by
 * scanning procMap, preopMap and opdefMap. Further helpers collect expressions and specification
 * names from theorems and declarations, partly by delegating to AssertionExtractor.
 */
package de.elvilin.kiv.source.parser

import de.elvilin.kiv.source.analyzers.AssertionExtractor
import kiv.expr.{Op, Xov}
import kiv.parser.{Location, PreContractTheorem, PreDeclaration, PreExpr, PreFl1, PreFl3, PreOp, PreProc, PreReduceVariant, PreSeqTheorem, PreSigOp, PreSigTyCo, PreTheorem, PreTyCo, StringAndLocation}
import kiv.prog.Proc
import kiv.signature.Sigentry

trait SpecMapsAnalyzer {

  def variableMap: Map[Range, VariableToken]
  /**
   * variableMap already holds finished tokens, so its lookup returns them unwrapped, as do the
   * label, name and metavariable lookups below.
   */
  val variableTokenFct: (Range) => Option[KIVToken] = r => (variableMap get r)

  def keywordMap: Map[Range, StringAndLocation]
  val keywordTokenFct: (Range) => Option[KIVToken] = r => (keywordMap get r).map(new KeywordToken(_))

  /**
   * Maps defaulting to Map.empty are optional: an implementer that does not override one simply
   * contributes no tokens of that kind.
   */
  def specificationMap: Map[Range, StringAndLocation] = Map.empty
  val specificationTokenFct: (Range) => Option[KIVToken] = r => (specificationMap get r).map(new SpecificationNameToken(_))

  def typesMap: Map[Range, PreSigTyCo]
  val typesTokenFct: (Range) => Option[KIVToken] = r => (typesMap get r).map(new SortDefinitionToken(_))

  def procMap: Map[Range, PreProc]
  val procTokenFct: (Range) => Option[KIVToken] = r => (procMap get r).map(new ProcedureToken(_))

  def procnameMap: Map[String, Proc]

  def preopMap: Map[Range, PreOp]
  val opTokenFct: (Range) => Option[KIVToken] = r => (preopMap get r).map(new OperationToken(_))

  def pretycoMap: Map[Range, PreTyCo]
  val sortTokenFct: (Range) => Option[KIVToken] = r => (pretycoMap get r).map(new SortToken(_))

  def opdefMap: Map[Range, PreSigOp]
  val opdefTokenFct: (Range) => Option[KIVToken] = r => (opdefMap get r).map(new OperationDefinitionToken(_))

  def theoremMap: Map[Range, StringAndLocation] = Map.empty
  val theoremTokenFct: (Range) => Option[KIVToken] = r => (theoremMap get r).map(new TheoremNameToken(_))

  def simplifierFlagsMap: Map[Range, StringAndLocation] = Map.empty
  val simpFlagTokenFct: (Range) => Option[KIVToken] = r => (simplifierFlagsMap get r).map(new SimplifierFlagToken(_))

  def invariantDefsMap: Map[Range, StringAndLocation] = Map.empty
  val invDefTokenFct: (Range) => Option[KIVToken] = r => (invariantDefsMap get r).map(new InvariantDefToken(_))
  def invariantRefsMap: Map[Range, StringAndLocation] = Map.empty
  val invRefTokenFct: (Range) => Option[KIVToken] = r => (invariantRefsMap get r).map(new InvariantRefToken(_))

  def programConstructsMap: Map[Range, StringAndLocation] = Map.empty
  val progTokenFct: (Range) => Option[KIVToken] = r => (programConstructsMap get r).map(new ProgramConstructToken(_))
  def annotationMap: Map[Range, Location] = Map.empty
  val annotationTokenFct: (Range) => Option[KIVToken] = r => (annotationMap get r).map(new AnnotationToken(_))

  def labelMap: Map[Range, LabelToken] = Map.empty
  val labelTokenFct: (Range) => Option[KIVToken] = r => (labelMap get r)

  def nameMap: Map[Range, NameToken] = Map.empty
  val nameTokenFct: (Range) => Option[KIVToken] = r => (nameMap get r)

  def metavarMap: Map[Range, MetaVariableToken] = Map.empty
  val metavarTokenFct: (Range) => Option[KIVToken] = r => (metavarMap get r)

  def specvars:List[Xov]

  // order decides which token wins when several maps contain the range
  val tokenFcts:List[Range => Option[KIVToken]] = List(keywordTokenFct, annotationTokenFct, nameTokenFct, specificationTokenFct, theoremTokenFct, simpFlagTokenFct, labelTokenFct, invDefTokenFct, invRefTokenFct, progTokenFct, typesTokenFct, opdefTokenFct, variableTokenFct, sortTokenFct, opTokenFct, procTokenFct, metavarTokenFct)

  /**
   * Groups every variable token by symbol and keeps only present locations. For example, tokens
   * for 'x with locations l1 and none give 'x -> List(l1). Being lazy, it is built on first use
   * rather than during trait initialization.
   */
  lazy val xovLocationsMap:Map[Symbol, List[Location]] = {
    val preanyxovs = variableMap.values.toList map (_.prexov)
    preanyxovs.groupBy(_.xovsym) map {
      case (s, a) =>
        val prelocs = a flatMap (_.location)
        (s, prelocs)
    }
  }

  /**
   * find stops at the first function that yields a token, and that function is then applied again
   * to extract it. A range in both keywordMap and variableMap therefore becomes a KeywordToken.
   */
  def getToken(range: Range): Option[KIVToken] = {
    val f = tokenFcts find ((f) => (f(range)).isDefined)
    f flatMap (_(range))
  }

  /**
   * Dispatches on the runtime kind of the signature entry; any other kind yields Nil.
   */
  def getLocationsFromSigentry(sigentry: Sigentry): List[Location] = {
    sigentry match {
      case x: Xov =>
        getLocationsFromXov(x)
      case p:Proc =>
        getLocationsFromAnyProc(p)
      case op:Op =>
        getLocationsFromOp(op)
      case _ =>
        Nil
    }
  }

  private def getLocationsFromXov(xov: Xov): List[Location] = {
    xovLocationsMap.getOrElse(xov.xovsym, Nil)
  }

  /**
   * Keeps the PreProc entries whose resolved proc equals the argument. Matching entries are
   * expected to carry a location, since .get is applied to it.
   */
  private def getLocationsFromAnyProc(anyproc: Proc): List[Location] = {
    (procMap filter (x =>
      x._2.proc == anyproc)
      map (
      x => x._2.location.get
      ))toList
  }

  /**
   * Joins use sites from preopMap (by op equality) with definition sites from opdefMap.
   * Definitions must match both symbol and type, so an overload sharing the symbol but not the
   * type is left out.
   */
  private def getLocationsFromOp(op: Op) = {
    (preopMap filter (
      x => x._2.op == op
      ) map ( x => x._2.location.get
      )).toList ++ (opdefMap.values collect { case d if d.opdefsym == op.opsym && d.typ == op.typ => d.symloc.loc })
  }

  def getAllPreExprFromTheoremList(theoremlist:List[PreTheorem]):List[PreExpr] =
    theoremlist flatMap getAllPreExprFromTheorem

  /**
   * Only sequent and contract theorems contribute; any other theorem kind yields Nil.
   */
  def getAllPreExprFromTheorem(theorem:PreTheorem):List[PreExpr] = theorem match {
    case seq:PreSeqTheorem =>
      // A sequent theorem without a parsed sequent yields no expressions.
      if(seq.preSeq != null) {
        // A PreFl1 side contributes one pattern list and a PreFl3 side two, concatenated
        // antecedent first.
        val seqexprs = (seq.preSeq.patant, seq.preSeq.patsuc) match {
          case (fl1: PreFl1, fl2: PreFl1) => (fl1 patfmalist1) ++ (fl2.patfmalist1)
          case (fl1: PreFl1, fl3: PreFl3) => (fl1.patfmalist1 ++ fl3.patfmalist1 ++ fl3.patfmalist2)
          case (fl3: PreFl3, fl1: PreFl1) => (fl3.patfmalist1 ++ fl3.patfmalist2 ++ fl1.patfmalist1)
          case (fl3_1: PreFl3, fl3_2: PreFl3) => (fl3_1.patfmalist1 ++ fl3_1.patfmalist2 ++ fl3_2.patfmalist1 ++ fl3_2.patfmalist2)
          case _ => Nil
        }
        // Adds the fixed variables of each reduce variant of the lemma.
        val variantexprs = seq._prelemmavariants flatMap (_.preVariantType match {
          case pre:PreReduceVariant =>
            pre.preFixedVars
          case _ =>
            ???
        })
        seqexprs ++ variantexprs
      }
      else
        Nil
    // Takes the first component of every strengthened precondition and postcondition pair.
    case theo:PreContractTheorem =>
      (theo.strengthendPrecond map (_._1)).toList ++ (theo.strengthendPostcond map (_._1)).toList
    case _ =>
      Nil
  }

  def getAllSpecNamesFromDecls(decls: List[PreDeclaration]): List[StringAndLocation] = {
    decls flatMap AssertionExtractor.getAllAssertionSpecNamesFromDecl
  }

  /**
   * For each theorem, its contract spec name (if any) comes before its assertion spec names.
   */
  def getAllSpecNamesFromTheorems(theorems:List[PreTheorem]):List[StringAndLocation] = {
    theorems flatMap {theo =>
      getAllContractSpecNamesFromTheorem(theo) ++ AssertionExtractor.getAllAssertionSpecNamesFromTheorem(theo)
    }
  }
  /**
   * Only contract theorems with a defined specname yield an entry, and at most one.
   */
  private def getAllContractSpecNamesFromTheorem(theorem: PreTheorem): List[StringAndLocation] = {
    theorem match {
      case contr:PreContractTheorem =>
        if(contr.specname.isDefined)
          List(contr.specname.get)
        else
          Nil
      case _ =>
        Nil
    }
  }
}
