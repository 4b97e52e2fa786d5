/*
 * Picks the outline text for each kind of tree element: theorem names, procedure symbol names,
 * declaration names and an entry's own label. Anything else falls back to toString.
 */
package de.elvilin.kiv.ui.outline

import org.eclipse.jface.viewers.{LabelProvider}
import kiv.parser.{ PreTheorem, PreDeclaration}
import kiv.prog.Anydeclaration

class FileOutlineLabelProvider extends LabelProvider {
  override def getText(element : AnyRef) : String = {
    element match {
      case (t : PreTheorem) => t.theoremname.str;
      case (a : Anydeclaration) => a.declproc.procsym.name
      case (d : PreDeclaration ) => d.declname.str;
      case (f : FileOutlineEntry) => f.outlineLabel
      case _ => element.toString();
    }
  }
}
