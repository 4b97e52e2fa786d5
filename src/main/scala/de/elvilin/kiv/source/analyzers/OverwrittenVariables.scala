/*
 * Flags procedure parameters that a program body rebinds. checkDeclaration picks which
 * declarations to examine. matchOverwrittenVariable then walks the parsed program tree, carrying
 * the list of names already in scope. Only let and choose binders compare their bound variables
 * against that list; every other construct either recurses into its sub-programs with the list
 * unchanged or contributes nothing. Each binder also appends its own variables for its body, so a
 * name rebound by a nested binder is reported as well. The helpers reduce binder patterns to the
 * plain variables they name.
 */
package de.elvilin.kiv.source.analyzers

import de.elvilin.kiv.source.analyzers.Analyzer.Warning
import kiv.expr.Xov
import kiv.parser.{PrePstar, _}
import kiv.printer.prettyprint
import kiv.spec.Spec
import kiv.util.ScalaExtensions._

 /**
   * Used to determine if input variables have been modified in a procedure, which can be undesirable.
   *
   */
object OverwrittenVariables extends Analyzer{

    /**
     * Annotation declarations are skipped, and so are operations whose declaration type is a
     * GeneratedOperation. For every other declaration, the formal parameters from allparams seed
     * the scope list. Each matched variable becomes one Warning per location it carries, with the
     * variable pretty-printed in the message.
     */
    override def checkDeclaration(declaration: kiv.prog.Anydeclaration, spec: Spec): List[Warning] = {
      declaration match {
        case _: kiv.prog.Annotationdeclaration          => Nil
        case decl : kiv.prog.Opdeclaration if decl.decltype.isInstanceOf[kiv.prog.GeneratedOperation] => Nil
        case v => matchOverwrittenVariable(v.preprog, v.declprocdecl.fpl.allparams) flatMap {
          variable => variable.location map (Warning(_, s"Variable ${prettyprint.xpp(variable.xov)} should not be overwritten"))
        }
      }
    }

    /**
     * Returns the binder occurrences that reuse a name in params, in left-to-right tree order.
     * Sequential, parallel, conditional and loop constructs pass params unchanged to each
     * sub-program. A PreProg form with no case here ends in a MatchError.
     */
    private def matchOverwrittenVariable(preProg: PreProg, params : List[Xov]) : List[PreXov] = {
      preProg match {
        case _ : NullaryProg => Nil
        // Assignment, call and other leaf forms yield nothing, so only let and choose binders can
        // produce findings.
        case _: PreSkip | _: PreAbort | _: PrePblocked | _: PreParasgmv | _: PreProgmv | _: PreParasg3 | _: PreParasg1 | _: PreCall | _: PrePrecall | _: PreBcall | _: PreAwait | _: PreExprprog  | _: PreThrow => Nil
        case PreAnnotated(_,_, Some(progOrSrc)) => matchOverwrittenVariable(progOrSrc, params)
        case PreAnnotated(_,_,None) => Nil
        case PreLabeled(_, Some(progOrSrc)) => matchOverwrittenVariable(progOrSrc, params)
        case PreLabeled(_,None)=> Nil
        // Example: with params List(x), choose x with ... reports x here. The body and the
        // optional second branch are then searched with List(x, x); the duplicate does no harm
        // because filterList only tests contains.
        case PreChoose(_, PreVl1(patvl), prog, prog2) => filterList(params, patvl) ++ matchOverwrittenVariable(prog, params ++ filterXov(patvl)) ++ prog2.map(matchOverwrittenVariable(_, params ++ filterXov(patvl))).getOrElse(Nil)
        case PreItlchoose(_, PreVl1(patvl), prog, prog2)  => filterList(params, patvl) ++ matchOverwrittenVariable(prog, params ++ filterXov(patvl)) ++ prog2.map(matchOverwrittenVariable(_, params ++ filterXov(patvl))).getOrElse(Nil)
        // The fourth component of the let is not inspected; only the declared pattern variables
        // and the body are.
        case PreLet(_, PreVdl1(vdl), prog, _)          => filterList(params, convertToPreExprList(vdl)) ++ matchOverwrittenVariable(prog, params ++ filterXov(convertToPreExprList(vdl)))
        case PreItllet(_, PreVdl1(vdl), prog, _)       => filterList(params, convertToPreExprList(vdl)) ++ matchOverwrittenVariable(prog, params ++ filterXov(convertToPreExprList(vdl)))
        case PrePstar(prog, _)                         => matchOverwrittenVariable(prog, params)
        case PreWhen(_, prog)                          => matchOverwrittenVariable(prog, params)
        case PreAtomic(prog)                           => matchOverwrittenVariable(prog, params)
        case PreComp(prog1, prog2)                     => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreRpar(prog1, prog2)                     => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreSpar(prog1, prog2)                     => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreApar(prog1, prog2)                     => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PrePor(prog1, prog2)                      => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreItlpor(prog1, prog2)                   => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreIpar(_, prog1, prog2)                  => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreIparl(_, prog1, prog2)                 => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreIparr(_, prog1, prog2)                 => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreIparlb(_, prog1, prog2)                => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreIparrb(_, prog1, prog2)                => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreNfipar(_, prog1, prog2)                => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreNfiparl(_, prog1, prog2)               => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreNfiparr(_, prog1, prog2)               => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreNfiparlb(_, prog1, prog2)              => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        case PreNfiparrb(_, prog1, prog2)              => matchOverwrittenVariable(prog1, params) ++ matchOverwrittenVariable(prog2, params)
        // The else branch is optional; a missing one contributes Nil.
        case PreIf(_, prog1, prog2, _)                 => matchOverwrittenVariable(prog1, params) ++ prog2.map(matchOverwrittenVariable(_, params)).getOrElse(Nil)
        case PreItlIf(_, prog1, prog2, _)              => matchOverwrittenVariable(prog1, params) ++ prog2.map(matchOverwrittenVariable(_, params)).getOrElse(Nil)
        case PreWhile(_, prog, _)                      => matchOverwrittenVariable(prog, params)
        case PreItlWhile(_, prog, _)                   => matchOverwrittenVariable(prog, params)
        case PreLoop(prog, _, _)                       => matchOverwrittenVariable(prog, params)
        case PreForall(_, prog, _)                     => matchOverwrittenVariable(prog, params)
        case _: PreReturnProg                          => Nil
        // Each exception handler's program is searched with the same scope as the protected
        // program.
        case PreTryCatch(prog, handlers)               => matchOverwrittenVariable(prog, params) ++ handlers.flatMap(handler => matchOverwrittenVariable(handler.prog, params))
      }
    }

    /**
     * Keeps only pattern entries that are plain variables whose Xov is already in params; other
     * pattern forms are dropped. An empty pattern list or empty params gives Nil.
     */
    private def filterList(params : List[Xov], patvarlist : List[PreExpr]): List[PreXov] =  {
      patvarlist.filterType[PreXov].filter(prexov => params.contains(prexov.xov))
    }

    /**
     * Both variable declaration kinds contribute their pattern variable; any other PreVdecl
     * subtype throws a MatchError.
     */
    private def convertToPreExprList(list : List[PreVdecl]) : List[PreExpr] = list map {
      case dec: PreVardecl => dec.patvar
      case dec: PreRvardecl => dec.patvar
    }

    /**
     * Collects the Xov of every plain variable in a pattern, used to extend the scope passed to a
     * binder's body.
     */
    private def filterXov(patvarlist: List[PreExpr]) : List[Xov] = {
      patvarlist.filterType[PreXov].map(_.xov)
    }

}
