/*
 * Builds an outline tree in which the model's root has a single "Theorems" region, and that region
 * lists the model's theorems; every other element has no children.
 */
package de.elvilin.kiv.ui.outline

class TheoremsOutlineContentProvider extends FileOutlineContentProvider {
  def getElements(element : AnyRef) = getChildren(element);
  
  def getChildren(element : AnyRef) : Array[AnyRef] = {
    // With no model loaded, even the root yields no elements.
    if (model == null)
      NullTreeContentProvider.EMPTY
    else if (element eq model)
      TheoremsOutlineContentProvider.REGIONS
    else if (element == TheoremsOutlineContentProvider.REGION_THEOREMS)
      model.theorems.toArray
    else
      NullTreeContentProvider.EMPTY;
  }
  
  /**
   * Only the model and the Theorems region can be expanded.
   */
  def hasChildren(element : AnyRef) = (element eq model) || TheoremsOutlineContentProvider.REGIONS.contains(element);
}

object TheoremsOutlineContentProvider {
  val REGION_THEOREMS = "Theorems";

  val REGIONS : Array[AnyRef] = Array(REGION_THEOREMS);
}
