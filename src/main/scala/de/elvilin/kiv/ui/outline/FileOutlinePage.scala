/*
 * Outline page for a FileEditor. It chooses the tree content provider from the file's name and
 * sets the label provider. It then hands the file model to the viewer as input. The page listens
 * to its own tree, so selecting a node highlights that element's source range in the editor. An
 * empty or unknown selection clears the highlight.
 */
package de.elvilin.kiv.ui.outline

import org.eclipse.ui.views.contentoutline.{ ContentOutlinePage}
import org.eclipse.swt.widgets.{ Composite}
import de.elvilin.kiv.ui.editors.{FileEditor}
import kiv.parser.{ PreTheorem, PreDeclaration}
import kiv.prog.{ Anydeclaration}
import kiv.fileio._
import de.elvilin.kiv.resources.ResourceProperties._
import org.eclipse.jface.viewers.{SelectionChangedEvent, ITreeSelection, TreeViewer}

object FileOutlinePage {
  val FILE_OUTLINE_ID = "de.elvilin.kiv.ui.outline.fileEditor";
}

class FileOutlinePage(editor: FileEditor) extends ContentOutlinePage {

  override def createControl(parent: Composite) {
    super.createControl(parent);
    val file = editor.getFile()
    // Without a file, no providers or input are set, and the tree stays empty.
    if (file != null) {
      val viewer: TreeViewer = getTreeViewer
      val name = file.getName

      if (GlobalFileDirNames.specification_file_name == name) {
        viewer.setContentProvider(new SpecOutlineContentProvider)
      }
      else if (GlobalFileDirNames.sequents_file_name == name) {
        viewer.setContentProvider(new TheoremsOutlineContentProvider)
      }
      else {
        viewer.setContentProvider(NullTreeContentProvider)
      }
      // Providers must be in place before setInput, because the viewer asks them for elements as
      // soon as the input arrives.
      viewer.setLabelProvider(new FileOutlineLabelProvider)
      viewer.addSelectionChangedListener(this)

      viewer.setInput(file.fileModel)
    }
  }

  /**
   * Only the first selected element counts. Each case turns a Location into a position and length.
   * The true flag also moves the editor's cursor to that range.
   */
  private def selectionChanged(selection: ITreeSelection) {
    selection.getFirstElement match {
      case (e : FileOutlineEntry) =>
        val loc = e.entryLocation
        editor.setHighlightRange(loc.position, loc.length, true)
      case (t: PreTheorem) =>
        val loc = t.theoremname.loc
        editor.setHighlightRange(loc.position, loc.length, true)
      case (a: Anydeclaration) =>
        val loc = a.location
        editor.setHighlightRange(loc.position, loc.length, true)
      case (d: PreDeclaration) =>
        val loc = d.declname.loc
        editor.setHighlightRange(loc.position, loc.length, true)
      case _ =>
        editor.resetHighlightRange
    }
  }

  override def selectionChanged(event: SelectionChangedEvent) {
    super.selectionChanged(event)

    if (event.getSelection.isEmpty)
      editor.resetHighlightRange;
    else event.getSelection match {
        case (s: ITreeSelection) => selectionChanged(s);
          case _ =>
    }
  }
}
