/*
 * Keeps a JFace tree viewer in step with a FileModel by listening on the model's observers. When
 * the viewer's input changes, it moves its registration from the old model to the new one. Each
 * model notification then queues a refresh that runs later on the display thread.
 */
package de.elvilin.kiv.ui.outline

import org.eclipse.jface.viewers.ITreeContentProvider
import org.eclipse.jface.viewers.Viewer
import de.elvilin.kiv.resources.FileModel
import org.eclipse.jface.viewers.TreeViewer

/**
 * Mixing in FileModel => Unit lets this instance itself be added to model.observers.
 */
abstract class FileOutlineContentProvider extends ITreeContentProvider with (FileModel => Unit) {
  
  protected var viewer : Viewer = _;
  protected var model : FileModel = _;
  
  override def inputChanged(viewer : Viewer, oldInput : Object, newInput : Object) : Unit = {
    if(model!=null) {
      // Deregistering first stops the old model from triggering refreshes of this viewer.
      model.observers -= this;
    }
    this.viewer = viewer;
    model = newInput.asInstanceOf[FileModel];
    if(model!=null) {
      model.observers += this;
    }
    
    // asyncExec defers the refresh to the UI thread, which is needed even when the new input is
    // null.
    viewer.getControl.getDisplay.asyncExec(refreshViewer);
  }
  
  override def dispose() : Unit = {
    if(model!=null) {
      model.observers -= this;
    }
  }
  
  // refreshes and fully expands the tree unless its control is already disposed
  object refreshViewer extends Runnable {
    override def run() : Unit = {
      if(viewer!=null && !viewer.getControl.isDisposed) {
        viewer.refresh();
        viewer.asInstanceOf[TreeViewer].expandAll();
      }
    }
  }
  
  def getParent(element : Object): Object = {
    // Parents are never reported, so reveal or expand-to-element lookups cannot walk upwards.
    return null;
  }
  
  /**
   * Runs on each model notification and only swaps the model, keeping the observer registration as
   * it is.
   */
  def apply(model : FileModel) : Unit = {
    this.model = model;
    viewer.getControl.getDisplay.asyncExec(refreshViewer);
  }
  
}
