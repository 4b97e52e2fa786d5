/*
 * Builds the outline page for a FileEditor, using the content and label providers above. The
 * tree's input is the FileModel for the editor's file, and it is set only when the editor input is
 * a FileEditorInput. Selecting a region highlights its span in the editor, and clearing the
 * selection resets the highlight.
 */
package de.elvilin.kiv.ui.viewers

import org.eclipse.ui.part.FileEditorInput
import org.eclipse.jface.viewers.SelectionChangedEvent
import org.eclipse.jface.viewers.ITreeSelection
import org.eclipse.swt.widgets.Composite
import org.eclipse.ui.views.contentoutline.ContentOutlinePage
import de.elvilin.kiv.resources.ResourceProperties
import de.elvilin.kiv.ui.editors.FileEditor
import de.elvilin.kiv.resources.FileModel.RegionString

class FileOutlinePage(private val editor: FileEditor) extends ContentOutlinePage {
  override def createControl(parent: Composite) {
    super.createControl(parent)
    val viewer = getTreeViewer
    viewer.setContentProvider(new FileOutlineContentProvider)
    viewer.setLabelProvider(new FileOutlineLabelProvider)
    // The page listens to its own viewer so that selectionChanged below runs on each click.
    viewer.addSelectionChangedListener(this)
    editor.getEditorInput match {
      case fileInput: FileEditorInput =>
        viewer.setInput(ResourceProperties.getFileModel(fileInput.getFile))
      case _ => 
    }
  }

  override def selectionChanged(event: SelectionChangedEvent) {
    super.selectionChanged(event)

    if (event.getSelection.isEmpty)
      editor.resetHighlightRange
    else
      event.getSelection match {
        case sel: ITreeSelection =>
          sel.getFirstElement match {
            case item: RegionString => 
                // The length is end minus start: a region from 10 to 25 highlights 15 characters,
                // and true also moves the cursor there.
                editor.setHighlightRange(item.start, item.end - item.start, true)
            case _ =>
          }
        case _ => 
      }
  }
}
