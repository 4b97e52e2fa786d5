/*
 * Generates a skeleton of recursive axioms for an operation and inserts it as an editable template
 * after the spec's axiom token. recursiveDefinition takes the argument at pos, finds the generator
 * clause for that argument's sort, and writes one base equation per generator constant and one
 * recursive equation per generator function. Variables in these equations become template
 * placeholders. addRecursiveDefinition passes the text to addToSection, which applies it through a
 * TemplateProposal in the viewer.
 */
package de.elvilin.kiv.refactoring

import kiv.expr.Ap
import kiv.expr.Expr
import kiv.expr.Funtype
import kiv.expr.Op
import kiv.expr.Type
import kiv.expr.Xov
import kiv.expr.variables
import kiv.spec.SpecfunsSpec
import kiv.printer.prettyprint
import org.eclipse.jface.text.ITextViewer
import org.eclipse.jface.text.Region
import org.eclipse.jface.text.templates.DocumentTemplateContext
import org.eclipse.jface.text.templates.Template
import org.eclipse.jface.text.templates.TemplateContextType
import org.eclipse.jface.text.templates.TemplateProposal
import org.eclipse.ui.texteditor.ITextEditor

import de.elvilin.kiv.source.WithSpec

class KIVRefactoring(val editor: ITextEditor, viewer: ITextViewer) extends WithSpec {

  def document = viewer.getDocument

  /**
   * id is not used. The text goes on a new line directly after the axiom token; if fileModel has
   * no axiom token, nothing is inserted.
   */
  def addToSection(id: Short, text: String): Unit = {
    fileModel.axiomToken map { token =>
      val offset = token.location.position + token.location.length
      val length = 0
      val region = new Region(offset, length)
      val template = new Template("", "", "", "\n" + text, true)
      val contextType = new TemplateContextType("stdType")
      val ctx = new DocumentTemplateContext(contextType, document, offset, length)
      val completion = new TemplateProposal(template, ctx, region, null)
      // Applying the proposal through the viewer turns each ${...} in the text into an editable
      // template position.
      completion.apply(viewer, 0, 0, 0)
    }
  }

  def addRecursiveDefinition(op: Op, pos: Int): Unit = {
    recursiveDefinition(op, pos) map { text => addToSection(246, text) }
  }

  def recursiveDefinition(op: Op, pos: Int): Option[String] = op.typ match {
    case Funtype(ats, _) =>
      val specvars = spec.get.specvars
      // The argument type at pos is split out as rec. This match throws a MatchError if pos is
      // outside the argument list.
      val (ts1, rec :: ts2) = ats splitAt pos
      val xs1 = KIVRefactoring.newVars(ts1, Nil, specvars)
      // Passing xs1 keeps the right-hand variables distinct from the left-hand ones.
      val xs2 = KIVRefactoring.newVars(ts2, xs1, specvars)
      // Takes the first generator clause whose sort list contains rec; get throws if there is
      // none, and the cast requires a SpecfunsSpec.
      val gen = spec.get.asInstanceOf[SpecfunsSpec].specgens.find(_.gensortlist contains rec).get
      val (consts, ops) = (gen.genconstlist, gen.genfctlist)
      val opargs = for (op <- ops) yield {
        val types = op.typ.typelist
        // Fresh variables for each constructor's arguments avoid the names in xs1 and xs2.
        Ap(op.toInstOp, toPatterns(KIVRefactoring.newVars(types, xs1 ++ xs2, specvars)))
      }
      val basecases = for (const <- consts) yield Ap(op.toInstOp, toPatterns(xs1 ::: const.toInstOp :: xs2))
      val reccases = for (oparg <- opargs) yield Ap(op.toInstOp, toPatterns(xs1 ::: oparg :: xs2))

      // Predicates get ↔, all other operations get =.
      val eqsym = if (op.prdp) "\u2194" else "="
      val lines1 = for (((ap, i)) <- basecases.zipWithIndex) yield {
        val j = i
        // Each right-hand side gets its own numbered placeholder. Example: two constants and one
        // function give base placeholders ${_0} and ${_1}, and n = 2 makes the recursive case
        // ${_2}.
        prettyprint.xpp(op) + "-base-" + i + ":\n" + prettyprint.xpp(ap) + "\n  " + eqsym + " ${_" + j + "};"
      }
      val n = basecases.length
      val lines2 = for ((ap, i) <- reccases.zipWithIndex) yield {
        val j = i + n
        prettyprint.xpp(op) + "-rec-" + i + ":\n" + prettyprint.xpp(ap) + "\n  " + eqsym + " ${_" + j + "};"
      }
      val lines = lines1 ++ lines2
      // Entries are separated by blank lines, preceded by two newlines and followed by one.
      Some(lines mkString ("\n\n", "\n\n", "\n"))
    // Operations without a function type produce no text, so nothing is inserted.
    case _ =>
      None
  }

  /**
   * Each variable named by a Symbol, such as x, becomes ${x}, so the template offers it as an
   * editable field; other expressions pass through unchanged.
   */
  def toPatterns(xs: List[Expr]): List[Expr] = xs map {
    case x: Xov => x.xovsym match {
      case Symbol(s) => Xov(Symbol("${" + s + "}"), x.typ, x.flexiblep)
      case _ => x
    }
    case x => x
  }

}

object KIVRefactoring {
  def newVars(ts: List[Type], forbs: List[Xov], specvars: List[Xov]): List[Xov] =
    // Passes one false flag per sort to get_new_vars_for_sorts, together with forbs and specvars.
    variables.get_new_vars_for_sorts(ts, ts map { _ => false }, forbs, specvars)
}
