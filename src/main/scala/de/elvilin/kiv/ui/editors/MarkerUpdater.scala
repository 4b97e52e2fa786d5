/*
 * Keeps an Eclipse error marker's character range in step with an editor position, copying the
 * position's offset and end onto the marker's start and end attributes.
 */
package de.elvilin.kiv.ui.editors

import org.eclipse.ui.texteditor.IMarkerUpdater
import org.eclipse.core.resources.IMarker
import org.eclipse.jface.text.IDocument
import org.eclipse.jface.text.Position
import de.elvilin.kiv.resources.Marker
import org.eclipse.core.runtime.CoreException

class MarkerUpdater  extends IMarkerUpdater{
	override def getAttribute(): Array[String] = return null

  	
	/**
	 * The updater applies only to markers of this type.
	 */
	override def getMarkerType(): String = return Marker.ERROR_MARKER_ID

  	
	/**
	 * CHAR_END is exclusive: offset 5 with length 4 gives start 5 and end 9. A CoreException
	 * reports the update as failed.
	 */
	override def updateMarker(marker: IMarker, doc: IDocument, position: Position): Boolean = {
		try {			
			val start : Int = position.getOffset()
			val end : Int = position.getOffset() + position.getLength()
			
			// Both attributes are set in turn, so a failure on the second leaves the start already
			// updated.
			marker.setAttribute(IMarker.CHAR_START, start)
			marker.setAttribute(IMarker.CHAR_END, end)
		} catch {
			case x: CoreException =>
				return false
		}
		return true
	}
  	
  }
