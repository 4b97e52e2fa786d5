/*
 * Feeds a JFace tree from a FileModel: the top-level items are the model's regions, a region's
 * children are the model's entries for it, and no parent is ever reported. The provider observes
 * whichever model is the current input, so each model change refreshes and fully expands the tree
 * on the UI thread.
 */
package de.elvilin.kiv.ui.viewers

import java.util.Observable
import java.util.Observer

import org.eclipse.jface.viewers.ITreeContentProvider
import org.eclipse.jface.viewers.Viewer
import org.eclipse.jface.viewers.TreeViewer

import de.elvilin.kiv.resources.FileModel
import de.elvilin.kiv.resources.FileModel.RegionString

class FileOutlineContentProvider extends ITreeContentProvider with Observer {
  var model: FileModel = _
  private var viewer : Viewer = _
  
  override def dispose() = if (model != null) model.deleteObserver(this)

  override def inputChanged(viewer: Viewer, oldInput: Object, newInput: Object) {
    // Detach from the previous model first, so a replaced model can no longer trigger refreshes of
    // this viewer.
    if (model != null) model.deleteObserver(this)
    this.viewer = viewer
    model = newInput.asInstanceOf[FileModel]
    if (model != null) model addObserver this
  }
  
  override def getElements(inputElement: Object) : Array[Object] = {
    model.regions.toArray
  }

  override def getChildren(parentElement: Object) : Array[Object] = {
    model.entries(parentElement.asInstanceOf[RegionString]).toArray
  }

  override def getParent(element: Object) : Object = {
    null
  }
  
  override def hasChildren(element: Object): Boolean = {
    // True whenever entries returns non-null, even when that collection is empty.
    model.entries(element.asInstanceOf[FileModel.RegionString]) != null
  }
  
  override def update(o: Observable, arg: Object) {
    // SWT widgets may only be touched on the display thread, so the refresh is queued there with
    // asyncExec.
    viewer.getControl.getDisplay asyncExec new Runnable { 
      override def run() {
        // The control can be disposed between queuing and running.
        if (viewer.getControl.isDisposed) return
        viewer.refresh
        viewer.asInstanceOf[TreeViewer] expandAll
      }
    }
  }

}
