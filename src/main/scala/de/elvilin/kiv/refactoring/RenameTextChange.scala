/*
 * Builds one Eclipse document change for a rename. Every given location is replaced by the same
 * new text, and the edits are collected as children of one multi-edit, which becomes the change's
 * edit. More location lists with their own replacement text can be added later.
 */
package de.elvilin.kiv.refactoring

import org.eclipse.ltk.core.refactoring.DocumentChange
import org.eclipse.text.edits.MultiTextEdit
import org.eclipse.text.edits.ReplaceEdit
import org.eclipse.jface.text.IDocument
import de.elvilin.kiv.source.parser.KIVToken
import kiv.parser.Location

/**
 * Represents a Change in the Document that is edited
 */

@SuppressWarnings(Array("org.wartremover.warts.Null"))
class RenameTextChange(val document : IDocument,
                       locationList : List[Location],
                       kivToken : KIVToken,
                       editedString : String)
    extends DocumentChange("Rename: " + kivToken.stringPresentation, document) {

  val multiTextEdit = new MultiTextEdit()
  locationList.foreach(loc => multiTextEdit.addChild(new ReplaceEdit(loc.position, loc.length, editedString)))
  this.setEdit(multiTextEdit)

  /**
   * Adds a new Edit
   */
  def addEdits(locationList : List[Location], editedString : String) : Unit = {
      // Children go into the multi-edit already set on the change, so they are applied together
      // with the first ones. MultiTextEdit rejects a child whose range overlaps an existing child.
      locationList.foreach(loc => multiTextEdit.addChild(new ReplaceEdit(loc.position, loc.length, editedString)))
    }

}
