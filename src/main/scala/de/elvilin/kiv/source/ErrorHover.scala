/*
 * Supplies the ruler hover text for a line. That text is the message of the first error marker,
 * found on the editor's file at any depth, whose line attribute matches the line. Non-file inputs
 * and lines without a match get fixed fallback strings.
 */
package de.elvilin.kiv.source

import org.eclipse.jface.text.source.IAnnotationHover
import org.eclipse.jface.text.source.ISourceViewer
import org.eclipse.core.runtime.CoreException
import org.eclipse.ui.texteditor.ITextEditor
import org.eclipse.core.resources.IFile
import org.eclipse.core.resources.IMarker
import org.eclipse.core.resources.IResource
import org.eclipse.ui.IFileEditorInput
import org.eclipse.ui.IEditorInput

class ErrorHover(editor : ITextEditor) extends IAnnotationHover {

  import de.elvilin.kiv.resources.Marker._;

  override def getHoverInfo(sourceViewer : ISourceViewer, lineNumber : Int) : String = {
    
    val input : IEditorInput = editor.getEditorInput();
    if (!(input.isInstanceOf[IFileEditorInput])) return "File is not opened as a resource"
       
    val file : IFile = input.asInstanceOf[IFileEditorInput].getFile();

    try {
      val markers = file.findMarkers(ERROR_MARKER_ID, true, IResource.DEPTH_INFINITE);
      
      for (marker <- markers) {
        val markerLineNumber = marker.getAttribute(IMarker.LINE_NUMBER).asInstanceOf[Integer];
         
        if (markerLineNumber == lineNumber + 1) {
          return marker.getAttribute(IMarker.MESSAGE).asInstanceOf[String];
        }
      }
    } catch {
      // A failed marker search falls through to the default message.
      case e: CoreException =>
      
    }
    
    "Nothing to see here";
  }

}
