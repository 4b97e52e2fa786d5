 /*
  * Keeps warning markers aligned with edited text by writing the tracked position's offset and
  * offset-plus-length into the marker's start and end attributes.
  */
 package de.elvilin.kiv.ui.editors

import org.eclipse.ui.texteditor.IMarkerUpdater
import org.eclipse.core.runtime.CoreException
import org.eclipse.core.resources.IMarker
import org.eclipse.jface.text.{IDocument, Position}
import de.elvilin.kiv.resources.Marker

class WarningUpdater extends IMarkerUpdater {
  override def getAttribute(): Array[String] = null

  override def getMarkerType(): String = Marker.WARNING_MARKER_ID

  override def updateMarker(marker: IMarker, doc: IDocument, position: Position): Boolean = {
      try {
        val start = position.getOffset()
        // The end is exclusive, so offset 10 with length 5 gives 15.
        val end = position.getOffset() + position.getLength()

        marker.setAttribute(IMarker.CHAR_START, start);
        marker.setAttribute(IMarker.CHAR_END, end);
        true
      } catch {
        // A failed attribute write returns false, reporting the marker as not updated.
        case _: CoreException => false
    }
  }
}
