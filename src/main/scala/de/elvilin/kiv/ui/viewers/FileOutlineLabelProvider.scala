/*
 * Labels each outline item with its RegionString text; any other element type fails the cast.
 */
package de.elvilin.kiv.ui.viewers

import org.eclipse.jface.viewers.LabelProvider

import de.elvilin.kiv.resources.FileModel.RegionString

class FileOutlineLabelProvider extends LabelProvider {
  override def getText(element: Object) : String = {
    element.asInstanceOf[RegionString].text
  }
}
