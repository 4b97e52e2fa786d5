package de.elvilin.kiv.source

import org.eclipse.jface.text.{IDocument, ITextViewer}
import org.eclipse.ui.texteditor.ITextEditor
import kiv.expr._
import kiv.printer.prettyprint._

import KIVRefactoring._

class KIVRefactoring(val editor:ITextEditor,viewer:ITextViewer) extends WithSpec {

  def document: IDocument = viewer.getDocument()

  def addToSection(id : Short,text:String): Unit = {
    // inserts the text as a template right after the axioms token
    import org.eclipse.jface.text.Region
    import org.eclipse.jface.text.templates.{DocumentTemplateContext, Template, TemplateProposal}
    fileModel.axiomToken.map { case (_,_,pos) =>
      val offset = pos.end
      val length = 0;
      val region = new Region(offset, length);
      val template = new Template("", "", "", "\n"+text, true);
      val contextType = new org.eclipse.jface.text.templates.TemplateContextType("stdType");
      val ctx = new DocumentTemplateContext(contextType, document, offset, length);
      val completion = new TemplateProposal(template, ctx, region, null);
      completion.apply(viewer, ('\u0000'), 0, 0);
    }
  }

  def addRecursiveDefinition(op:Op,pos:Int): Unit = {
    val text = recursiveDefinition(op,pos)
    text.map(x => addToSection(248,x))
  }

  def recursiveDefinition(op:Op,pos:Int) = op.typ match {
    case Funtype(ats) => {
      val specvars = spec.specvars
      val (ts1,(rec::ts2)) = ats.splitAt(pos)
      val xs1 = newVars(ts1,Nil,specvars)
      val xs2 = newVars(ts2,xs1,specvars)
      val gen = spec.specgens.find(_.gensortlist.contains(rec)).get
      val consts = gen.genconstlist
      val ops = gen.genfctlist
      val opargs = ops.map( op => {
                             val types = op.typ.typelist
                             Ap(op,toPatterns(newVars(types,xs1++xs2,specvars)))
      })
      val basecases = consts.map( pat => {
        Ap(op,toPatterns(xs1:::pat::xs2))
      })
      val reccases = opargs.map( pat => {
        Ap(op,toPatterns(xs1:::pat::xs2))
      })
      val eqsym = if (op.prdp) "\u2194" else "="
      val lines1 = basecases.zipWithIndex.map({case (ap,i) => xpp(op)+"-base-"+i+":\n" + xpp(ap) + "\n  " +eqsym +" ${_"+i+"};"})
      val n = basecases.length
      val lines2 = reccases.zipWithIndex.map({case (ap,i) => {
        val j = i + n
        xpp(op)+"-rec-"+i+":\n" + xpp(ap) + "\n  " +eqsym +" ${_"+j+"};"

      }})
      val lines = lines1 ++ lines2
      Some(lines.mkString("\n\n","\n\n","\n"))
    }
    case _ => None
  }

  /** turns variables into template placeholders named after the variable
   */
  def toPatterns(xs: List[Expr]) : List[Expr] = {
    xs.map( x => x match {
      case Xov(Symbol(sym),typ,flex) => Xov(Symbol("${"+sym+"}"),typ,flex)
      case e => e
    } )
  }
}

object KIVRefactoring {
  def newVars(ts: List[Type],forbs:List[Xov],specvars:List[Xov]) =
    kiv.expr.variables.newvarsforsorts(ts,ts.map(_ => false),forbs,specvars)

}
