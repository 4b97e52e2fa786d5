/*
 * Supplies the tree content for the navigator. The workspace root yields KIV-nature projects plus
 * all closed projects, and an open project yields its files whose names are in
 * Navigator.fileNames. Each POST_CHANGE workspace event queues a viewer refresh on the display
 * thread. The resource listener is added when the provider is constructed and removed in dispose.
 */
package de.elvilin.kiv.ui.navigator

import java.lang.Runnable
import org.eclipse.core.resources.{IFile, IProject, IWorkspaceRoot, ResourcesPlugin, IResourceChangeEvent, IResourceChangeListener}
import org.eclipse.core.resources.IResourceChangeEvent._
import org.eclipse.jface.viewers.{ITreeContentProvider, Viewer}
import org.eclipse.ui.PlatformUI
import scala.collection.JavaConversions._
import de.elvilin.kiv.project.Nature
import de.elvilin.kiv.resources.FileList

class NavigatorContentProvider extends ITreeContentProvider with IResourceChangeListener {

  import Navigator._

  private var viewer: Viewer = _
  ResourcesPlugin.getWorkspace.addResourceChangeListener(this, POST_CHANGE)

  object refreshViewer extends Runnable {
    override def run() {
      // Relies on inputChanged having set viewer before any refresh runs; a refresh queued before
      // the view closed finds its tree disposed and does nothing.
      if (!viewer.getControl.isDisposed) viewer.refresh
    }
  }

  override def inputChanged(viewer: Viewer, oldInput: AnyRef, newInput: AnyRef) {
    this.viewer = viewer
  }

  override def resourceChanged(event: IResourceChangeEvent) {
    // Resource events can arrive off the UI thread, so asyncExec moves the refresh onto the
    // display thread.
    PlatformUI.getWorkbench.getDisplay.asyncExec(refreshViewer)
  }

  override def dispose() {
    ResourcesPlugin.getWorkspace.removeResourceChangeListener(this)
  }

  def getParent(element: AnyRef): Object =
    element match {
    case file: IFile => file.getProject
    case _           => null
  }

  /**
   * A closed project reports no children, which matches getChildren returning an empty array for
   * it.
   */
  def hasChildren(element: AnyRef) =
      element match {
      case _: IWorkspaceRoot => true
      case project: IProject => project.isOpen
      case _ => false
    }

  def getElements(inputElement: AnyRef) = getChildren(inputElement)

  /**
   * A closed project's nature cannot be queried, so closed projects are always listed and can
   * still be seen and reopened.
   */
  private def isKIVProject(project: IProject) =
      if (project.isOpen)
        project.hasNature(Nature.NATURE_ID)
      else
        true

  def getChildren(parent: AnyRef) = parent match {
    case root: IWorkspaceRoot => root.getProjects().collect{ case project if isKIVProject(project) => project: AnyRef }
    case project: IProject if project.isOpen =>
        val files = FileList.collect(project).filter{ file => fileNames.contains(file.getName)}
        files.toArray[AnyRef]
    case _ => EMPTY_ARRAY
  }

}
