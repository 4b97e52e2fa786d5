/*
 * Tree content for specification files. The model root shows three fixed region nodes. Axioms and
 * Declarations list the theorems and declarations of the parsed pre-specification. All other
 * nodes, including Assertions, get no children. A missing model, missing parse or Right result
 * also gives no children.
 */
package de.elvilin.kiv.ui.outline

import kiv.util.Typeerror

class SpecOutlineContentProvider extends FileOutlineContentProvider {
  def getElements(element : AnyRef) = getChildren(element);
  
  
  
  def getChildren(element : AnyRef) : Array[AnyRef] = {
    // Read once per call, so both region branches see the same parse result.
    val spec = if (model == null) None else model.getPreSpecificationOrSequents
    
    if (model == null)
      NullTreeContentProvider.EMPTY
    else if (element eq model)
      SpecOutlineContentProvider.REGIONS
    else {
      if (spec == None || spec.get.isRight) NullTreeContentProvider.EMPTY
      else {
	// Regions are plain strings compared with ==, so an equal string in the tree matches as well.
	if (element == SpecOutlineContentProvider.REGION_AXIOMS)
	  try {
	    spec match {
	      case Some(Left(prespec)) => prespec.allPreTheorems.toArray
	      case _ => model.getSpec match {
		case Some(spec) => spec.theoremlist.toArray
		case None => null
 	      }
	    }
	  } catch {
	    // A Typeerror while building the list shows an empty region instead of breaking the tree.
	    case e : Typeerror => Array.empty
	  }
	else if (element == SpecOutlineContentProvider.REGION_DECLARATIONS)
	  try {
	    spec match {
	      case Some(Left(prespec)) => prespec.declarations.toArray
	      case _ => model.getSpec match {
		case Some(spec) => spec.decllist.toArray
		case None => null
 	      }
	    }
	  } catch {
	    case e : Typeerror => Array.empty
	  }
	else
	  NullTreeContentProvider.EMPTY;
      }
    }
  }
  
  // The root and each of the three region strings count as expandable; theorems and declarations
  // are leaves.
  def hasChildren(element : AnyRef) = (element eq model) || SpecOutlineContentProvider.REGIONS.contains(element);
}

object SpecOutlineContentProvider {
  val REGION_AXIOMS = "Axioms";
  val REGION_DECLARATIONS = "Declarations";
  val REGION_ASSERTIONS = "Assertions";

  val REGIONS : Array[AnyRef] = Array(REGION_AXIOMS, REGION_DECLARATIONS, REGION_ASSERTIONS);
}
