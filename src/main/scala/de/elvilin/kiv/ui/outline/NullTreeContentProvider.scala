package de.elvilin.kiv.ui.outline

import org.eclipse.jface.viewers.{ ITreeContentProvider, Viewer }

/**
 * Stateless provider for files without an outline: every input yields no elements and no children,
 * and the lifecycle callbacks do nothing.
 */
object NullTreeContentProvider extends ITreeContentProvider {
  def getChildren(parent : AnyRef) = NullTreeContentProvider.EMPTY;
  def getElements(element : AnyRef) = NullTreeContentProvider.EMPTY;
  def getParent(element : AnyRef) = null;
  def hasChildren(element : AnyRef) = false;
  override def inputChanged(viewer : Viewer, oldInput : AnyRef, newInput : AnyRef) {}
  override def dispose() {}
  
  /**
   * Shared empty result, which the other providers also return for nodes with nothing to show.
   */
  val EMPTY = Array[AnyRef]();     
}
