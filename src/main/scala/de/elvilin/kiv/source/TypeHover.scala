/*
 * Supplies hover text for KIV tokens in the editor. getHoverRegion finds the token at the offset
 * and has buildHover describe it from the current spec's signature. The description is kept in
 * hoverInfo, which getHoverInfo returns unchanged.
 */
package de.elvilin.kiv.source

import org.eclipse.jface.text._
import org.eclipse.ui.texteditor._
import kiv.expr._
import kiv.prog._

class TypeHover(val editor: ITextEditor) extends ITextHover with WithSpec {
  import TokenMap._

  def getHoverInfo(textViewer: ITextViewer, hoverRegion: IRegion): String = hoverInfo

  /**
   * Shared between the two hover calls, with null meaning no hover. getHoverRegion must run before
   * getHoverInfo, or the text will not match the region.
   */
  var hoverInfo: String = _

  def buildHover(tok: parser.KIVToken, text: String, range: Range) {
    // Without a spec the hover is cleared and no lookup is done.
    val sig = spec.getOrElse { hoverInfo = null; return }.specsignature

    val result: Option[(String, List[String])] = tok.eclipseToken match {
      case SORT => Some("sorts", List(text)) 
      case OP => Some("operations", sig.oplist collect { case decl: Op if scala.Symbol.unapply(decl.opsym).contains(text) => 
        text + ": " + kiv.printer.prettyprint.xpp(decl.typ)})
      case VARIABLE => Some("variables", sig.varlist collect { case decl: Xov if scala.Symbol.unapply(decl.xovsym).contains(text) =>
        text + ": " + kiv.printer.prettyprint.xpp(decl.typ)})
      case PROC => Some("procedures", sig.proclist collect { case decl: Proc if scala.Symbol.unapply(decl.procsym).contains(text) =>
        text + " " + kiv.printer.prettyprint.xpp(decl.mode)})
      case _ => None
    }

    hoverInfo = result match {
      // Each matching declaration becomes a tab-indented line, so one variable x of type nat gives
      // "variables\n\tx: nat".
      case Some((what, descrs)) => what + (descrs mkString ("\n\t", "\n\t", ""))
      case None => null
    }
  }

  def getHoverRegion(textViewer: ITextViewer, offset: Int): IRegion = {
    fileModel.tokenAt(offset) match {
      case Some(tok) => {
        val (text, range) = (tok.stringPresentation, tok.location.toRange)
        buildHover(tok, text, range)
        new Region(range.start, range.length)
      }
      case None => null
    }
  }
}
