package de.elvilin.kiv.refactoring

import org.eclipse.ltk.core.refactoring.DocumentChange
import org.eclipse.text.edits.MultiTextEdit
import org.eclipse.text.edits.ReplaceEdit
import org.eclipse.jface.text.IDocument
import kiv.parser.Location

/**
  * Replace code in the original source file
  * @param document the source file
  * @param locationToReplace the code which shall be replaced
  * @param extractName a string that is used for displaying the refactoring name
  * @param replaceContent the content which replaces the code
  */
class ReplaceTextChange (document : IDocument, locationToReplace : Location, extractName: String, replaceContent : String) extends DocumentChange("Insert: " + extractName, document)
{

  val multiTextEdit = new MultiTextEdit()
  // Position and length are offsets into the document as it is now. The edit is set in the
  // constructor, so the change is complete once it is built.
  multiTextEdit.addChild(new ReplaceEdit(locationToReplace.position, locationToReplace.length, replaceContent))

  //Set Edit to replace the location with replaceContent
  this.setEdit(multiTextEdit)
}
