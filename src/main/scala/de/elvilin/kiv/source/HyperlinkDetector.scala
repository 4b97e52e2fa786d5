/*
 * Builds Eclipse hyperlinks for the token under the mouse in a specification editor.
 * detectHyperlinks finds the token at the offset and collects two groups of links for it. defLinks
 * gives a jump to the token's definition or, failing that, opens the specification (and its
 * sequents file) that the word names. opLinks offers a recursive-definition refactoring for each
 * argument position of a matching operation whose sort is among the specification's generated
 * sorts.
 */
package de.elvilin.kiv.source

import org.eclipse.jface.text.hyperlink.IHyperlinkDetector
import org.eclipse.jface.text.hyperlink.IHyperlink
import org.eclipse.jface.text.ITextViewer
import org.eclipse.jface.text.IRegion
import org.eclipse.ui.texteditor.ITextEditor
import kiv.parser.Terminal
import de.elvilin.kiv.ui.editors.FileEditor
import kiv.expr.Op
import kiv.expr.Funtype
import kiv.expr.Sort
import de.elvilin.kiv.resources.ResourceLookup._
import de.elvilin.kiv.resources.ResourceProperties._
import org.eclipse.jface.text.Region
import de.elvilin.kiv.refactoring.KIVRefactoring

///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Insert text hyperlinks into specifications
///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
class HyperlinkDetector(val editor : ITextEditor, refactoring : KIVRefactoring) extends IHyperlinkDetector with WithSpec {
  
  def defLinks (word : String, tok : parser.KIVToken, region : IRegion) : List[Hyperlink] = {
      // Without a file, or a file with no model, there is nothing to resolve, so no links are
      // offered.
      val file = getIFileFromITextEditor(editor) match {case null => return Nil; case x => x}
      val fileModel = file.fileModel
      if (fileModel == null)
        return Nil
      // before the axioms only sort tokens get definition links, and specification names their files' links
      if (file.isSpecification && fileModel.isPositionBeforeAxiomToken(region.getOffset)) {
          if (tok.eclipseToken != TokenMap.SORT && tok.eclipseToken != TokenMap.SPECIFICATION)
             return Nil
      } 
      val specname = file.specName
      val projectModel = activeProject.projectModel

      // no definition found: the word may name a specification instead
      val res = de.elvilin.kiv.project.Definition.gotoDefinitionAction(file, tok).getOrElse {
         // Both returns leave defLinks itself, so a word with no definition never reaches the
         // definition link below.
         val specNames = projectModel.specNames
         if (specNames.contains(word) && specFile(word).exists()) {
             val specLink = Hyperlink(region, word + " specification", "", FileEditor.openFile (specFile(word)))
             // The sequents link is optional: a word "list" whose spec and sequents files both
             // exist yields two links, otherwise just the specification link.
             val seqLinks = if (seqFile(word).exists()) List (Hyperlink(region, word + " sequents", "", FileEditor.openFile (seqFile(word)))) else Nil
             return specLink :: seqLinks
         }
         return Nil
      }

      val defLink = Hyperlink(region, "Jump to definition: " + word, "", res())
      List (defLink)
  }
  
  def opLinks (op : Op, rectypes : List[Sort], region : IRegion) : List[IHyperlink] = op.typ match {
    case funtype : Funtype =>
      // pos is the zero-based index in the argument type list, so argument types (nat, list) with
      // list generated give the single entry "position 1: list".
      funtype.typelist.zipWithIndex collect {case (x : Sort, pos) if rectypes contains x =>
       val descr =  "position " + pos + ": " + x.sortstring
       Hyperlink (region, descr, op.opstring, refactoring.addRecursiveDefinition (op, pos))
      }
    // Operations whose type is not a function type have no argument positions to recurse on.
    case _ => Nil
  }
  
  def opLinks (word : String, region : IRegion) : List[IHyperlink] = {
    // With no specification loaded, spec.toList is empty and no operation can match.
    val allops = spec.toList.flatMap(s => s.specconsts ++ s.specfcts ++ s.specprds)
    // Every operation with this name is kept, so overloads each contribute their own positions.
    val matchops = allops.filter (_.opstring == word)
    val rectypes = spec.toList.flatMap(_.specgens) flatMap (_.gensortlist)
    matchops flatMap (opLinks (_, rectypes, region))
  }

  override def detectHyperlinks (textViewer : ITextViewer, _region : IRegion, canShowMultipleHyperlinks : Boolean) : Array[IHyperlink] = fileModel.tokenAt (_region.getOffset) match {
    case Some (tok) =>
      val (word, range) = (tok.stringPresentation, tok.location.toRange)
      // The link region covers the whole token rather than the hovered offset.
      val region = new Region(range.start, range.length)                              
      val links = collection.mutable.ArrayBuffer[IHyperlink]()
      val definitionLinks = defLinks(word, tok, region)
      val recursionLinks = opLinks(word, region)
      links ++= definitionLinks
      if (!definitionLinks.isEmpty && !recursionLinks.isEmpty)
        // The separator appears only when both groups have entries, keeping the two lists visually
        // apart.
        links += Hyperlink(region, "------------------------------------", "")
      if (!recursionLinks.isEmpty)
        links += Hyperlink(region, "Select position for recursive definition:", "")
      links ++= recursionLinks
      // JFace detectors report "nothing found" with null rather than an empty array.
      if (links.isEmpty) null else links.toArray
    case _ => null 
    }
}
