/*
 * Gathers annotation data from parsed declarations and sequent theorems: the annotations
 * themselves, the assertions inside them, and from those the referenced spec names, theorem names,
 * token locations and labels. Each query first collects annotations through the declaration or
 * theorem entry method, then flattens what each annotation holds. Spec and theorem name collection
 * also descends into the follow-up assertions of contract applications. The object keeps no state,
 * so its methods can be called in any order.
 */
package de.elvilin.kiv.source.analyzers

import kiv.parser._

object AssertionExtractor {

  def getAllAnnotationsFromDecl(decl : PreDeclaration) : List[PreAnnotated] = {
    decl match {
      case x : PreOperationDeclaration => x.preprog.getAllPreAnnotations
      case x : PreLabOpDecl => x.preprog.getAllPreAnnotations
      case x : PreAnnotationDeclaration => x.declannotationlist
      // Regular and extended declarations may lack a procedure declaration, and the null guard
      // sends those to the empty result.
      case x : PreRegularDeclaration if(x.preprocdecl != null) => x.preprocdecl.preprog.getAllPreAnnotations
      case x : PreExtDeclaration if(x.preprocdecl != null) => x.preprocdecl.preprog.getAllPreAnnotations
      case _ => Nil
    }
  }

  def getAllAnnotationsFromTheorem(theorem : PreTheorem) : List[PreAnnotated] = {
    // Only PreFl1 (one list) and PreFl3 (both lists, concatenated in order) are searched, and
    // every other formula form contributes nothing.
    def getExprsFromPreFl(preFl : PreFl) : List[PreExpr] = {
      preFl match {
        case x : PreFl1 => x.patfmalist1
        case x : PreFl3 => x.patfmalist1 ++ x.patfmalist2
        case _ => Nil
      }
    }

    theorem match {
      // Antecedent annotations come before succedent ones, and a theorem without a sequent or of
      // another kind yields Nil.
      case x : PreSeqTheorem if(x.preSeq != null) => {
        val antExprs = getExprsFromPreFl(x.preSeq.patant)
        val sucExprs = getExprsFromPreFl(x.preSeq.patsuc)
        (antExprs ++ sucExprs).flatMap(_.getAllPreAnnotations)
      }
      case _ => Nil
    }
  }

  def getAllAssertionsFromDecl(decl : PreDeclaration) : List[PreAssertion] = {
    getAllAnnotationsFromDecl(decl).flatMap(_.assertions.assertionlist)
  }

  def getAllAssertionsFromTheorem(theorem : PreTheorem) : List[PreAssertion] = {
    getAllAnnotationsFromTheorem(theorem).flatMap(_.assertions.assertionlist)
  }

  def getAllAssertionSpecNamesFromDecl(decl : PreDeclaration): List[StringAndLocation] = {
    val assertions = getAllAssertionsFromDecl(decl)
    getAllSpecNamesFromAssertions(assertions)
  }

  def getAllAssertionSpecNamesFromTheorem(theorem : PreTheorem): List[StringAndLocation] = {
    val assertions = getAllAssertionsFromTheorem(theorem)
    getAllSpecNamesFromAssertions(assertions)
  }

  def getAllSpecNamesFromAssertions(assertions : List[PreAssertion]): List[StringAndLocation] = {
    val lemmaSpecs = assertions.flatMap {
      // Each optional name is added only when present, the spec name before the instance name.
      case x: PreApplyContractassert => x.specnameLoc.toList ++ x.instnameLoc.toList : List[StringAndLocation]
      case _ => Nil
    }
    val followupSpecs = assertions.flatMap {
      // Recursion applies all three rules to the follow-up chain, so nested contract applications
      // add their names as well.
      case x: PreApplyContractassert => getAllSpecNamesFromAssertions(x.followupAssert.toList)
      case _ => Nil
    }
    val scopeSpecs = assertions.flatMap(_.scope match {
      case x : PreSpecScope => x.specs
      case _ => Nil
    })
    // Scope specs come first, then contract names, then follow-up names, and duplicates are kept.
    scopeSpecs ++ lemmaSpecs ++ followupSpecs
  }

  def getAllTheoremNamesFromDecls(decls : List[PreDeclaration]): List[StringAndLocation] = {
    decls.flatMap(getAllTheoremNamesFromDecl)
  }

  def  getAllTheoremNamesFromTheorems(theorems : List[PreTheorem]): List[StringAndLocation] = {
    theorems.flatMap(getAllTheoremNamesFromTheorem)
  }

  private def getAllTheoremNamesFromDecl(decl : PreDeclaration): List[StringAndLocation] = {
    val assertions = getAllAssertionsFromDecl(decl)
    getAllTheoremNamesFromAssertions(assertions)
  }

  private def getAllTheoremNamesFromTheorem(theorem : PreTheorem): List[StringAndLocation] = {
    val assertions = getAllAssertionsFromTheorem(theorem)
    getAllTheoremNamesFromAssertions(assertions)
  }

  def getAllTheoremNamesFromAssertions(assertions : List[PreAssertion]): List[StringAndLocation] = {
    assertions.flatMap {
      // The order is scope proofs, then the follow-up chain, then the own lemma name. For example,
      // scope proofs [a], a follow-up naming lemma b with no proof scope, and own lemma c give [a,
      // b, c].
      case x: PreApplyContractassert => getAllTheoremNamesFromAssertionScope(x._scope) ++ getAllTheoremNamesFromAssertions(x.followupAssert.toList) :+ x.lemmanameLoc
      case x: PreCallassert => getAllTheoremNamesFromAssertionScope(x._scope)
      case x: PreSkipCallassert => getAllTheoremNamesFromAssertionScope(x._scope)
      case x: PreWfassert => getAllTheoremNamesFromAssertionScope(x._scope)
      case x: PreStructassert => getAllTheoremNamesFromAssertionScope(x._scope)
      case x: PreInvassert => getAllTheoremNamesFromAssertionScope(x._scope)
      case x: PreCutassert => getAllTheoremNamesFromAssertionScope(x._scope)
      case _ => Nil
    }
  }

  /**
   * Only proof scopes carry theorem names, so other scope kinds add nothing.
   */
  private def getAllTheoremNamesFromAssertionScope(scope : PreAssertionScope) : List[StringAndLocation] = {
    scope match {
      case x: PreProofScope => x.proofs
      case _ => Nil
    }
  }

  def getAllAnnotationTokenLocsFromDecl(decl : PreDeclaration): List[Location] = {
    getAllAnnotationsFromDecl(decl).flatMap(_.assertions.alltokenlocations)
  }

  def getAllAnnotationTokenLocsFromTheorem(theorem : PreTheorem): List[Location] = {
    getAllAnnotationsFromTheorem(theorem).flatMap(_.assertions.alltokenlocations)
  }

  def getAllLabelsFromDecl(decl : PreDeclaration): List[StringAndLocation] = {
    // Annotations without a label are skipped because the optional label is flattened.
    getAllAnnotationsFromDecl(decl).flatMap(_.optlabel)
  }

  def getAllLabelsFromTheorem(theorem : PreTheorem): List[StringAndLocation] = {
    getAllAnnotationsFromTheorem(theorem).flatMap(_.optlabel)
  }

}
