/*
 * Supplies labels and icons for the navigator tree. A project shows its name with an open or
 * closed project image. A file shows its parent folder name followed by its own name without the
 * last five characters, and its icon depends on the file name and on whether the file carries any
 * error marker. The listener, dispose and label-property methods do nothing, and every description
 * is a single space.
 */
package de.elvilin.kiv.ui.navigator

import org.eclipse.swt.graphics.Image
import org.eclipse.core.resources.{IFile, IProject, IResource}
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.ide.IDE
import org.eclipse.jface.viewers.ILabelProviderListener
import org.eclipse.ui.navigator.IDescriptionProvider
import kiv.fileio.GlobalFileDirNames
import de.elvilin.kiv.resources.Marker
import de.elvilin.kiv.resources.ResourceLookup

object NavigatorLabelProvider {

  val projectImage = PlatformUI.getWorkbench.getSharedImages.getImage(IDE.SharedImages.IMG_OBJ_PROJECT)
  val closedProjectImage = PlatformUI.getWorkbench.getSharedImages.getImage(IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED)

}

class NavigatorLabelProvider extends org.eclipse.jface.viewers.LabelProvider 
							 with org.eclipse.jface.viewers.ILabelProvider
							 with IDescriptionProvider {
  
  import NavigatorLabelProvider._

  override def getText(element: AnyRef) =
    element match {
    case project: IProject => project.getName
    // dropRight removes the length of ".utf8", five characters, whether or not the name ends with
    // it. For example, a file x.utf8 in folder spec is shown as "spec x".
    case file: IFile => file.getParent.getName + " " + file.getName.dropRight(".utf8".length)
    case _ => null
  }

  override def getDescription(element: AnyRef) = " " 

  override def getImage(element: AnyRef): Image =
  element match {
    case project: IProject => if (project.isOpen) projectImage else closedProjectImage
    case file: IFile if (file.getName == GlobalFileDirNames.specification_file_name) => 
        // findMarkers includes marker subtypes here, so a single error marker of any subtype
        // switches the icon to the error image.
        if (file.findMarkers(Marker.ERROR_MARKER_ID, true, IResource.DEPTH_INFINITE).size == 0) ResourceLookup.KIVIcon else ResourceLookup.KIVError
    case file: IFile if (file.getName == GlobalFileDirNames.sequents_file_name) => 
      if (file.findMarkers(Marker.ERROR_MARKER_ID, true, IResource.DEPTH_INFINITE).size == 0) ResourceLookup.KIVIconGreen else ResourceLookup.KIVError
  }
  
  override def addListener(listener : ILabelProviderListener) { }

  override def dispose() { }

  override def isLabelProperty(element: AnyRef, property: String) = false

  override def removeListener(listener: ILabelProviderListener) { }

}
