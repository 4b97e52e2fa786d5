package de.elvilin.kiv.source.parser

import kiv.dataasm.DataASMParserActions
import kiv.expr.Xov
import kiv.parser._
import kiv.prog.Proc
import de.elvilin.kiv.source.analyzers.AssertionExtractor
import de.elvilin.kiv.ui.Console

import scala.collection.immutable.Range

/**
  * Class that offers the ability to get all Pre[kiv.expr.Expr] of an specification
  *
  * @param prespec PreSpecification
  * @param procnameMap Map of all known procedure names to a procedure
  * @param specvars list of all variables (Xovs) contained in the modulespec
  */
class PreSpecificationAnalyzer(val prespec : PreSpec, override val procnameMap: Map[String, Proc], override val specvars : List[Xov])
  extends SpecMapsAnalyzer {

  /** Gets a list of all Pre[kiv.expr.Expr] and all PreDeclarations contained in the pre specifiaction */
  val (listExpr, listDecl) = if (prespec != null) getPre(prespec) else (Nil, Nil)

  /** Map that has the range of a variable token as key and returns a variable token object
    * with which semantic highlighting an info on hover is implemented for variable tokens. */
  override lazy val variableMap : Map[Range, VariableToken] = getAllPreXov(listExpr, listDecl).map(prexov => {
    // The key is the variable's source range, so two occurrences at the same range would keep only
    // the last token.
    val prexovRange = prexov.location.get.toRange // if it is a parsed construct it must have a location
    val declaredXovPrefixSyms = specvars.map(xov => xov.prefixsym)
    val xovSym = prexov.prefixsym
    val lowercaseXovSym = Symbol(xovSym.name.toLowerCase)
    // if the variable sym has not been declared,
    // then it still might be written in lowercase like its corresponding sort
    // and thus we have to check this case as well
    val token =
      // The declared symbols are compared both as written and lowercased, so a variable written
      // `Nat` counts as declared when `nat` is among the specvars prefix symbols.
      if(declaredXovPrefixSyms.contains(xovSym) || declaredXovPrefixSyms.contains(lowercaseXovSym))
        new DeclaredVariableToken(prexov)
      else
        new UndeclaredVariableToken(prexov)

    prexovRange -> token
  }).toMap

  /** Map that has the range of a keyword token as key and returns the token string with its location. */
  override lazy val keywordMap : Map[Range, StringAndLocation] = {
    val theoremKeywords = prespec.theorems.flatMap(theorem => theorem.keywords)
    val declKeywords = prespec.declarations.flatMap(decl => decl.keywords)
    val specKeywords = prespec.keywords
    (theoremKeywords ++ declKeywords ++ specKeywords).map(strloc => (strloc.loc.toRange, strloc)).toMap
  }

  /** Map that has the range of a specification token as key and returns the token string with its location. */
  override lazy val specificationMap : Map[Range, StringAndLocation] = {
    val annotationSpecs = getAllSpecNamesFromDecls(prespec.declarations)
    val theoremSpecs = getAllSpecNamesFromTheorems(prespec.theorems)
    val prespecSpecs = prespec.specifications.map(spec => spec.strloc)
    val assertionSpecs = AssertionExtractor.getAllSpecNamesFromAssertions(prespec.specassertions)
    (prespecSpecs ++ annotationSpecs ++ theoremSpecs ++ assertionSpecs).map(strloc => (strloc.loc.toRange, strloc)).toMap
  }

  /** Map that has the range of a type token as key and returns the PreSigTyCo object for further info. */
  override lazy val typesMap : Map[Range, PreSigTyCo] =
    prespec.toplevelTypeDefs.map(tycodef => (tycodef.symloc.loc.toRange, tycodef)).toMap

  /** Map that has the range of a PreTycoToken or PreConsToken as key and returns the PreTyCo object for further info. */
  override lazy val pretycoMap : Map[Range, PreTyCo] = {
    val premap =
      prespec.toplevelTypes
      .flatMap(pretype => pretype.pretycos
        .map(pretyco => (pretyco.pretycosymloc.loc.toRange, pretyco)))
      .toMap
    // All empty Ranges are equal as sequences, so toMap has already merged every empty-range entry
    // onto one key with an arbitrary value; this drops that single entry.
    premap.filterNot(mapEntry => mapEntry._1.length == 0) // drop entries with an empty range
  }

  /** Map that has the range of a OperationToken or ConstructorToken as key and returns the PreSigOp object for further info. */
  override lazy val opdefMap : Map[Range, PreSigOp] = {
    val premap = prespec.toplevelOpdefs.map(opdef => (opdef.symloc.loc.toRange, opdef)).toMap
    // Same as pretycoMap: empty ranges have already collapsed onto one key during toMap, so that
    // key is removed.
    premap.filterNot(mapEntry => mapEntry._1.length == 0) // drop entries with an empty range
  }

  /** Map that has the range of a theorem token as key and returns the token string with its location. */
  override lazy val theoremMap : Map[Range, StringAndLocation] = {
    val namesFromTheorems = prespec.theorems.flatMap(theorem => {
      val theoremName = (theorem.theoremname.loc.toRange, theorem.theoremname)
      val variantNames =
        theorem.prelemmavariants
               .map(variant => (variant.variantName.loc.toRange, variant.variantName))
      val contractNames =
        // Only contract theorems name a base theorem, and that reference is highlighted as a
        // theorem name too.
        if(!theorem.isInstanceOf[PreContractTheorem])
          Nil
        else {
          val baseContract = theorem.asInstanceOf[PreContractTheorem].theoremtostrengthen
          List((baseContract.loc.toRange, baseContract))
        }

        // `::` binds looser than `++`, so this is the theorem name prepended to the variant names
        // followed by the strengthened contract name.
        theoremName :: variantNames ++ contractNames
    })
    val declarationNames = prespec.declarations.map(decl => {
      val strloc = decl.declname
      (strloc.loc.toRange, strloc)
    })
    val contractNames = prespec.contracts.map(contract => (contract.declname.loc.toRange, contract.declname))
    val annotationTheoremNames = AssertionExtractor.getAllTheoremNamesFromDecls(prespec.declarations)
    val annotationNameRanges = annotationTheoremNames.map(name => (name.loc.toRange, name))
    val specassertionTheoremNames = AssertionExtractor.getAllTheoremNamesFromAssertions(prespec.specassertions)
    // If ranges repeat across these lists, toMap keeps the last pair, so assertion names override
    // annotation, contract, declaration and theorem names.
    val assertionNameRanges = specassertionTheoremNames.map(name => (name.loc.toRange, name))
    (namesFromTheorems ++ declarationNames ++ contractNames ++ annotationNameRanges ++ assertionNameRanges).toMap
  }

  /** Map that has the range of a simplifier flag token as key and returns the token string with its location. */
  override lazy val simplifierFlagsMap : Map[Range, StringAndLocation] = {
    val theoremFlags = prespec.theorems.flatMap(theorem => theorem.preusedfors.map(flag => (flag.loc.toRange, flag)))
    val variantFlags =
      prespec.theorems.flatMap(theorem => theorem.prelemmavariants
                                                 .flatMap(variant => variant.variantFlags
                                                                            .map(flag => (flag.loc.toRange, flag))))

      (theoremFlags ++ variantFlags).toMap
  }

  /** Map that has the range of a procedure token as key and returns a PreProc object for further info. */
  override lazy val procMap : Map[Range, PreProc] = {
    (getAllPreProcDecl(listDecl) ++ getAllPotentialPreProc(prespec.potentialProcedures))
      .flatMap(preproc => {
        preproc.location match {
          case Some(location) => Some(location.toRange -> preproc)
          // A procedure without a location cannot be keyed by range. It is reported on the error
          // console and left out instead of failing the whole map.
          case None =>
            Console.error.println("Location from anyproc: " + preproc +" is missing")
            None
        }
      })
      .toMap
  }

  /** Map that has the range of a operation token as key and returns a PreOp object for further info. */
  override lazy val preopMap : Map[Range, PreOp] = {
    getAllPreOp(listExpr, listDecl)
      .flatMap(preop => {
        preop.location match {
          case Some(location) => Some(location.toRange -> preop)
          // Operations without a location are dropped silently, unlike procedures in procMap.
          case None =>
            None
        }
      })
      .toMap
  }

  /** Map that has the range of a ASM invariant definition token as key and returns the invariant name with its location. */
  override lazy val invariantDefsMap : Map[Range, StringAndLocation] = {
    def getInvDefRanges(dataasmtype : DataASMParserActions.PreDataASMType) : List[(Range, StringAndLocation)] =
      dataasmtype.namedinvariants.map(inv => (inv.name.loc.toRange, inv.name))

    // Both data ASM spec kinds carry a dataasmtype with named invariants. Every other spec yields
    // an empty map.
    prespec match {
      case prespec : PreDataASMSpec => getInvDefRanges(prespec.dataasmtype)
      case prespec : PreReducedDataASMSpec => getInvDefRanges(prespec.dataasmtype)
      case _ => Nil
    }
  }.toMap

  /** Map that has the range of a ASM invariant reference token as key and returns the invariant name with its location. */
  override lazy val invariantRefsMap : Map[Range, StringAndLocation] = {
    prespec match {
      case prespec : PreDataASMSpec => {
        val decls = prespec.declsWA.flatMap(declWA => declWA.preASMDecls)
        decls.flatMap(decl => {
          val typ = decl.typ
          // Only auxiliary operations list invariant references. Other ASM declaration types
          // contribute nothing.
          if(typ.isInstanceOf[PreAuxiliaryOperation]) {
            typ.asInstanceOf[PreAuxiliaryOperation].invariantNames
               .map(inv => (inv.loc.toRange, inv))
          } else Nil
        })
      }
      case prespec : PreReducedDataASMSpec => {
        prespec.contracts.flatMap(restatement => {
          // In a reduced spec, invariant references come only from auxiliary contract
          // restatements.
          if(restatement.isInstanceOf[PreAuxiliaryContractRestatement]) {
            restatement.asInstanceOf[PreAuxiliaryContractRestatement].invariantNames
               .map(inv => (inv.loc.toRange, inv))
          } else Nil
        })
      }
      case _ => Nil
    }
  }.toMap

  /** Map that has the range of a program construct token as key and returns the token string with its location. */
  override lazy val programConstructsMap : Map[Range, StringAndLocation] = {
    (prespec.declarations.flatMap(decl => decl.progTokens)
      ++ prespec.theorems.flatMap(theorem => theorem.progTokens))
      .map(strloc => (strloc.loc.toRange, strloc))
      .toMap
  }

  /** Map that has the range of an annotation as key and returns the token locations of the annotations content,
    * i.e. excluding the annotation brackets. */
  override lazy val annotationMap : Map[Range, Location] = {
    val specAnnotationLocs = prespec.labassertions.flatMap(labAssertion => labAssertion.tokenlocations)
    val declAnnotationLocs =
      prespec.declarations.flatMap(decl => AssertionExtractor.getAllAnnotationTokenLocsFromDecl(decl))
    // Axioms are scanned together with theorems because both can contain annotations.
    val theoremAnnotationLocs =
      (prespec.axioms ++ prespec.theorems)
        .flatMap(theorem => AssertionExtractor.getAllAnnotationTokenLocsFromTheorem(theorem))
    (specAnnotationLocs ++ declAnnotationLocs ++ theoremAnnotationLocs)
      .map(loc => (loc.toRange, loc))
      .toMap
  }

  /** Map that has the range of a label as key and returns a LabelToken object for further info. */
  override lazy val labelMap : Map[Range, LabelToken] = {
    val labelDefs : List[(Range, LabelToken)] = prespec.labelDefs.map(strloc => (strloc.loc.toRange, new LabelDefToken(strloc)))
    val labelRefs : List[(Range, LabelToken)]  = prespec.labelSpecRefs.map{
      // The referenced spec is optional; None stays None in the token.
      case (strloc, specopt) => (strloc.loc.toRange, new LabelRefToken(strloc, specopt.map(_.strloc)))
    }
    // On equal ranges toMap keeps the last pair, so constructs override references, and references
    // override definitions.
    val labelConstructs : List[(Range, LabelToken)]  = prespec.labelConstructs.map(strloc => (strloc.loc.toRange, new LabelConstructToken(strloc)))

    (labelDefs ::: labelRefs ::: labelConstructs).toMap
  }

  /** Map that has the range of a name token as key and returns a NameToken object for further info. */
  override lazy val nameMap : Map[Range, NameToken] = {
    val asmNameSyms =
      prespec match {
        // The ASM's own name comes first, followed by the ownee of every ownership entry for
        // concurrent ASMs.
        case prespec : PreDataASMSpec => prespec.asmname :: getASMNames(prespec.dataasmtype)
        case prespec : PreReducedDataASMSpec => prespec.asmname :: getASMNames(prespec.dataasmtype)
        case _ => Nil
      }

    asmNameSyms.map(symloc => (symloc.loc.toRange, new NameToken(symloc))).toMap
  }

  private def getASMNames(dataasmtype : DataASMParserActions.PreDataASMType) : List[SymbolAndLocation] =
    dataasmtype match {
      // Only these two ASM kinds are matched; any other PreDataASMType throws a MatchError. A
      // sequential ASM contributes no extra names.
      case _: DataASMParserActions.PreSequentialDataASM => Nil
      case dataasm: DataASMParserActions.PreConcurrentDataASM => dataasm.asmownershiphierarchy
                                                                        .map(owned => owned.ownee)
    }

  private def getPre(prespec: PreSpec): (List[PreExpr], List[PreDeclaration]) = (getAllPreExpr(prespec), getAllPredeclarations(prespec))

  private def getAllPreExpr(prespec: PreSpec): List[PreExpr] = {
    // Top-level expressions plus the expressions found inside each theorem.
    prespec.toplevelExprs ++ prespec.theorems.flatMap(pt => getAllPreExprFromTheorem(pt))
  }

  private def getAllPredeclarations(prespec: PreSpec): List[PreDeclaration] = prespec.declarations

  /**
   * Variables are collected from these expressions and from every expression inside the
   * declarations.
   */
  private def getAllPreXov(preexprList : List[PreExpr], predeclarationList: List[PreDeclaration]): List[PreAnyXov] =
    (preexprList ++ predeclarationList.flatMap(pd => pd.getAllPreExprs))
      .flatMap(prexpr => prexpr.getAllPreAnyXov)

  private def getAllPreProcDecl(predeclarationList: List[PreDeclaration]): List[PreProc] = predeclarationList.flatMap(pd => getAllPreProc(pd))

  private def getAllPreProc(predeclaration: PreDeclaration): List[PreProc] = predeclaration match {
    case r: PreASMDeclaration =>
      // ASM and automaton declarations yield the procedures called in their body, plus the
      // declared name and procsym if either names a known procedure.
      r.preprog.getAllPreProc(procnameMap) ++ checkNameAndProcSym(r.declname, r.procsym)
    case r: PreAutomatonDeclaration =>
      r.preprog.getAllPreProc(procnameMap) ++ checkNameAndProcSym(r.declname, r.procsym)
    // A regular or external declaration without a procedure declaration, or any other
    // declaration, yields no procedures.
    case r: PreRegularDeclaration if r.preprocdecl != null =>
      r.preprocdecl.preproc :: r.preprocdecl.preprog.getAllPreProc(procnameMap)
    case r: PreExtDeclaration if r.preprocdecl != null =>
      r.preprocdecl.preproc :: r.preprocdecl.preprog.getAllPreProc(procnameMap)
    case _ => Nil
  }

  private def getAllPotentialPreProc(list : List[SymbolAndLocation]) : List[PreProc] = {
    list.flatMap(symbolloc => checkSymbolLocation(symbolloc))
  }

  /**
   * The name and the symbol are looked up separately, so one declaration can produce two PreProcs
   * with different locations.
   */
  private def checkNameAndProcSym(nameandloc : StringAndLocation, procsym : SymbolAndLocation) : List[PreProc] = {
    (procnameMap.get(nameandloc.str) match {
      case Some(proc) =>
        new PreProc(proc, nameandloc.loc) :: Nil
      case None => Nil
    }) ++ checkSymbolLocation(procsym)
  }

  private def checkSymbolLocation(symbolloc : SymbolAndLocation) : List[PreProc] = {
    // Names missing from procnameMap give an empty list, so only known procedures get a token.
    procnameMap.get(symbolloc.sym.name) match {
      case Some(proc) =>
        new PreProc(proc, symbolloc.loc) :: Nil
      case None => Nil
    }
  }

  /**
   * Operations come from the given expressions and from the expressions inside each declaration.
   */
  private def getAllPreOp(preexprList: List[PreExpr], predeclarationList: List[PreDeclaration]) : List[PreOp] =
      (preexprList flatMap (prexpr => prexpr.getAllPreOp)) ++ getAllPreOpDecl(predeclarationList)

  private def getAllPreOpDecl(predeclarationList: List[PreDeclaration]): List[PreOp] =
    predeclarationList flatMap (pd => getAllPreOpDecl(pd))

  private def getAllPreOpDecl(predeclaration: PreDeclaration): List[PreOp] =
    predeclaration.getAllPreExprs.flatMap(prexpr => prexpr.getAllPreOp)

}
