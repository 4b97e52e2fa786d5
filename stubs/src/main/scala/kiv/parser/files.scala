// Stand-in for the KIV system: what KIV's parser gives for a whole file, i.e. specifications,
// theorems, declarations and patterns, together with the locations of their keywords and names.
package kiv.parser

import kiv.dataasm.DataASMParserActions.PreDataASMType

// ---------------------------------------------------------------- sequents and theorems

abstract class PreFl extends KivType
case class PreFl1(location: Option[Location], patfmalist1: List[PreExpr], premetavars: List[PreExpr], postmetavars: List[PreExpr],
                  keywords: List[StringAndLocation]) extends PreFl
case class PreFl3(patfmalist1: List[PreExpr], patfmalist2: List[PreExpr]) extends PreFl { def location: Option[Location] = None }

case class PreSeq(patant: PreFl, patsuc: PreFl) extends KivType {
  /** The sequent after type checking, a kiv.proof.Seq. */
  var resseq: Any = null
  var location: Option[Location] = None
}

case class PreReduceVariant(preFixedVars: List[PreExpr])
case class PreLemmaVariant(variantName: StringAndLocation, variantFlags: List[StringAndLocation], preVariantType: Any)

abstract class PreTheorem {
  def theoremname: StringAndLocation
  def keywords: List[StringAndLocation]
  def _preusedfors: List[StringAndLocation]
  def preusedfors: List[StringAndLocation] = _preusedfors
  def _prelemmavariants: List[PreLemmaVariant]
  def prelemmavariants: List[PreLemmaVariant] = _prelemmavariants
  def progTokens: List[StringAndLocation]
  def programTokens: List[StringAndLocation] = progTokens
  def preseq: PreSeq = null
}

case class PreSeqTheorem(theoremname: StringAndLocation, keywords: List[StringAndLocation], preSeq: PreSeq, progTokens: List[StringAndLocation]) extends PreTheorem {
  var _preusedfors: List[StringAndLocation] = Nil
  var _prelemmavariants: List[PreLemmaVariant] = Nil
  override def preseq = preSeq
  /** The sequent after type checking. */
  def theoremseq: kiv.proof.Seq = preSeq.resseq match {
    case s: kiv.proof.Seq => s
    case _ => kiv.proof.Seq(Nil, Nil)
  }
}

case class PreContractTheorem(theoremname: StringAndLocation, keywords: List[StringAndLocation], theoremtostrengthen: StringAndLocation,
                              specname: Option[StringAndLocation], strengthendPrecond: Option[(PreExpr, Any)],
                              strengthendPostcond: Option[(PreExpr, Any)]) extends PreTheorem {
  def _preusedfors = Nil
  def _prelemmavariants = Nil
  def progTokens = Nil
}

// ---------------------------------------------------------------- declarations

abstract class PreDeclaration {
  def declname: StringAndLocation
  def keywords: List[StringAndLocation]
  def progTokens: List[StringAndLocation]
  def getAllPreExprs: List[PreExpr]
}

case class PreProcdecl(preproc: PreProc, fpl: PreFpl, preprog: PreProg)

case class PreRegularDeclaration(declname: StringAndLocation, keywords: List[StringAndLocation], preprocdecl: PreProcdecl,
                                 progTokens: List[StringAndLocation]) extends PreDeclaration {
  def getAllPreExprs: List[PreExpr] = if (preprocdecl == null) Nil else preprocdecl.fpl.getAllPreXov() ++ preprocdecl.preprog.collectAll { case e: PreExpr => e }
}
case class PreExtDeclaration(declname: StringAndLocation, keywords: List[StringAndLocation], preprocdecl: PreProcdecl,
                             progTokens: List[StringAndLocation]) extends PreDeclaration {
  def getAllPreExprs: List[PreExpr] = Nil
}
case class PreOperationDeclaration(declname: StringAndLocation, keywords: List[StringAndLocation], procsym: SymbolAndLocation,
                                   fpl: PreFpl, preprog: PreProg, progTokens: List[StringAndLocation]) extends PreDeclaration {
  def getAllPreExprs: List[PreExpr] = fpl.getAllPreXov() ++ preprog.collectAll { case e: PreExpr => e }
}
case class PreLabOpDecl(declname: StringAndLocation, keywords: List[StringAndLocation], preprog: PreProg,
                        progTokens: List[StringAndLocation]) extends PreDeclaration {
  def getAllPreExprs: List[PreExpr] = Nil
}
case class PreASMDeclaration(declname: StringAndLocation, keywords: List[StringAndLocation], procsym: SymbolAndLocation,
                             preprog: PreProg, progTokens: List[StringAndLocation]) extends PreDeclaration {
  def getAllPreExprs: List[PreExpr] = Nil
}
case class PreAutomatonDeclaration(declname: StringAndLocation, keywords: List[StringAndLocation], procsym: SymbolAndLocation,
                                   preprog: PreProg, progTokens: List[StringAndLocation]) extends PreDeclaration {
  def getAllPreExprs: List[PreExpr] = Nil
}
case class PreAnnotationDeclaration(declname: StringAndLocation, keywords: List[StringAndLocation], declannotationlist: List[PreAnnotated],
                                    progTokens: List[StringAndLocation]) extends PreDeclaration {
  def getAllPreExprs: List[PreExpr] = Nil
}

class PreContract(val declname: StringAndLocation)
case class PreAuxiliaryContractRestatement(override val declname: StringAndLocation, invariantNames: List[StringAndLocation]) extends PreContract(declname)
case class PreAuxiliaryOperation(invariantNames: List[StringAndLocation])
case class PreASMDeclWA(typ: Any)
case class PreDeclsWA(preASMDecls: List[PreASMDeclWA])
case class PreSpecRef(strloc: StringAndLocation)
case class PreLabAssertion(tokenlocations: List[Location])

// ---------------------------------------------------------------- specifications and patterns

class PreSpec(val keywords: List[StringAndLocation],
              val specifications: List[PreSpecRef],
              val toplevelTypeDefs: List[PreSigTyCo],
              val toplevelOpdefs: List[PreSigOp],
              val toplevelTypes: List[PreType],
              val toplevelExprs: List[PreExpr],
              val axioms: List[PreTheorem],
              val declarations: List[PreDeclaration],
              val potentialProcedures: List[SymbolAndLocation]) {
  /** The axioms are theorems too. */
  def theorems: List[PreTheorem] = axioms
  def allPreTheorems: List[PreTheorem] = theorems
  def labelDefs: List[StringAndLocation] = Nil
  def labelConstructs: List[StringAndLocation] = Nil
  def labelSpecRefs: List[(StringAndLocation, Option[PreSpecRef])] = Nil
  def specassertions: List[PreAssertion] = Nil
  def labassertions: List[PreLabAssertion] = Nil
  def contracts: List[PreContract] = Nil
}

class PreDataASMSpec(val asmname: SymbolAndLocation, val dataasmtype: PreDataASMType, val declsWA: List[PreDeclsWA],
                     keywords: List[StringAndLocation], declarations: List[PreDeclaration])
  extends PreSpec(keywords, Nil, Nil, Nil, Nil, Nil, Nil, declarations, Nil)

class PreReducedDataASMSpec(val asmname: SymbolAndLocation, val dataasmtype: PreDataASMType, override val contracts: List[PreContract],
                            keywords: List[StringAndLocation], declarations: List[PreDeclaration])
  extends PreSpec(keywords, Nil, Nil, Nil, Nil, Nil, Nil, declarations, Nil)

case class PrePattern(keywords: List[StringAndLocation], getAllPreExprs: List[PreExpr])
