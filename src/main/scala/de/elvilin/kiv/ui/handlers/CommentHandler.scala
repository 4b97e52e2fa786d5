package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.{AbstractHandler, ExecutionEvent}
import org.eclipse.jface.text.{IDocument, ITextSelection}
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.texteditor.ITextEditor
import de.elvilin.kiv.resources.ResourceLookup

object CommentHandler{
  val SINGLE_LINE_COMMAND = "de.elvilin.kiv.ui.commands.commentSingleLine"
  val MULTI_LINE_COMMAND = "de.elvilin.kiv.ui.commands.commentMultiLine"
}
class CommentHandler extends AbstractHandler {
  override def execute(event: ExecutionEvent): AnyRef = {

    // Get Selection
    try{
        val editor = PlatformUI.getWorkbench.getActiveWorkbenchWindow().getActivePage().getActiveEditor() match { case x: ITextEditor => x }
        val selection = editor.getSelectionProvider.getSelection match { case x: ITextSelection => x }
        val doc = ResourceLookup.document
        val emptySelection = selection.getLength == 0
        val (offset, length) = // If no selection use whole line
          if (emptySelection) getCursorSelectedLine(selection.getOffset, selection.getLength, doc)
          else (selection.getOffset, selection.getLength)

        // Handle Command
        event.getCommand.getId match{
          case CommentHandler.SINGLE_LINE_COMMAND => handleSingleLineComments(offset, length, doc, editor, emptySelection)
          // The raw cursor offset is passed on its own because offset may have been widened to the
          // line start, while the search for a surrounding comment needs the cursor.
          case CommentHandler.MULTI_LINE_COMMAND => handleMultiLineComments(selection.getOffset, offset, length, doc, editor, emptySelection)
        }
    } catch {
      case e: Exception =>
    }

    null
  }
  def handleMultiLineComments(cursorOffset: Int, offset: Int, selectionLength: Int, doc: IDocument, editor: ITextEditor, isEmptySelection: Boolean): Unit ={
    val selectedString = doc.get(offset, selectionLength)
    val (commented, activeSelection, start, end, length) = isMultiLineCommented(cursorOffset, offset, selectionLength, doc)
    if(commented) { // remove token
      if(activeSelection) { // (1) just the selected text is commented
        val rpl = removeMultiLineCommentTokens(selectedString, start, end)
        replace(offset, selectionLength, rpl, editor, doc, isEmptySelection)
      }
      else { // (2) text passively surrounding is commented
        val pString = doc.get(start, length) // passive string inc. comment tokens
        // The start and length from isMultiLineCommented span both tokens here, so two characters
        // come off each end.
        val rpl = pString.drop(2).dropRight(2)
        replace(start, length, rpl, editor, doc, isEmptySelection)
      }
    }
    else{ // add tokens
      val rpl = addMultiLineCommentTokens(selectedString)
      replace(offset, selectionLength, rpl, editor, doc, isEmptySelection)
    }
  }
  def replace(offset: Int, selectionLength: Int, rpl: String, editor: ITextEditor, doc: IDocument, isEmptySelection: Boolean): Unit ={
    doc.replace(offset, selectionLength, rpl)
    // With an empty selection, the cursor is moved only when an empty line became "(::)", which
    // puts it between the tokens; otherwise the new text is selected again.
    if(isEmptySelection) {
      if (rpl == "(::)") editor.selectAndReveal(offset + 2, 0)
    }
    else editor.selectAndReveal(offset, rpl.length)
  }
  def handleSingleLineComments(offset: Int, selectionLength: Int, doc: IDocument, editor: ITextEditor, isEmptySelection: Boolean): Unit ={
    val selectedString = doc.get(offset, selectionLength)
    val rpl = // Add or remove tokens (depending on selection)
      if(isSingleLineCommented(selectedString)) removeSingleLineCommentTokens(selectedString)
      else addSingleLineCommentTokens(selectedString)
    replace(offset, selectionLength, rpl, editor, doc, isEmptySelection)
  }
  /**
   * The incoming length is ignored. For example, the document "ab\ncd" at offset 4 gives (3, 2),
   * the span of "cd" without its line break.
   */
  def getCursorSelectedLine(_offset: Int, _length: Int, doc: IDocument): (Int, Int) ={
    var offset = _offset
    var length = 0
    while(offset > 0 && doc.getChar(offset-1) != '\n') offset-=1 // back to line start
    while(offset + length < doc.getLength && doc.getChar(offset + length) != '\n' && doc.getChar(offset + length) != '\r') length+=1 // up to next line break
    (offset, length)
  }
  def removeSingleLineCommentTokens(s: String): String = {
    // Line breaks are kept, so joining the pieces rebuilds the text; a token is stripped after the
    // indentation of a line, together with one following space if there is one.
    val lines = s.linesWithSeparators
    val strb = new StringBuilder
    for (line <- lines) {
      val (indent, str) = line.span(c => c == ' ' || c == '\t')
      if (str.startsWith(";; ")) strb.append(indent + str.drop(3))
      else if (str.startsWith(";;")) strb.append(indent + str.drop(2))
      else strb.append(line)
    }
    strb.toString()
  }
  def addSingleLineCommentTokens(s: String): String = {
    val lines = s.linesWithSeparators
    val strb = new StringBuilder
    for(line <- lines){
      strb.append(";; ")
      strb.append(line)
    }
    strb.toString()
  }
  def isSingleLineCommented(s: String): Boolean = {
    // Blank lines count as commented, so an empty or all-blank selection goes through removal.
    s.split('\n').forall(str => str.trim().startsWith(";;") || str.trim().length == 0)
  }
  def addMultiLineCommentTokens(s: String): String = "(:" + s + ":)"
  def removeMultiLineCommentTokens(s: String, start: Int, end: Int): String = {
    // start and end index "(:" and ":)" within s. For example, "a(:bc:)d" with 1 and 5 yields
    // "abcd".
    val (s1, s2) = s.splitAt(start)
    val (s3, s4) = s2.drop(2).splitAt(end - s1.length - 2)
    s1 + s3 + s4.drop(2)
  }

  /* Checks whether the selection or the text around the cursor is inside a multiline comment.
   * Returns (commented, found in active selection, start, end, length).
   */

  def isMultiLineCommented(cursorPosition: Int, offset: Int, selectionLength: Int, doc: IDocument): (Boolean, Boolean, Int, Int, Int) = {
    // (1.) Check for commented section in active selection
    if(selectionLength != 0) {
      val selectedString = doc.get(offset, selectionLength)
      val commentOpeningPosition = selectedString.indexOfSlice("(:") // TODO generalize tokens
      val commentClosingPosition = selectedString.lastIndexOfSlice(":)") // TODO generalize tokens
      // The -1 checks are needed because a missing opener (-1) would otherwise compare as less
      // than any closer that was found.
      // The last closer must be the first one after the opener, so "(:a:) x (:b:)" is no comment.
      val commented = commentOpeningPosition < commentClosingPosition &&
        commentClosingPosition != -1 && commentOpeningPosition != -1 &&
        selectedString.indexOfSlice(":)", commentOpeningPosition + 2) == commentClosingPosition
      // Positions here are relative to the selection, and the length leaves out the closing token;
      // the caller uses only start and end.
      if(commented) return (true, true,commentOpeningPosition, commentClosingPosition, commentClosingPosition - commentOpeningPosition)
    }

    // (2.) Check for a comment block surrounding the cursor
    // Split at cursor, look for rightmost opening tag and leftmost closing tag
    {
      // The nearest opener before the cursor pairs with the first closer at or after it. For
      // example, "x(:ab:)y" with the cursor at 4 gives (true, false, 1, 7, 6).
      val (s1, s2) = doc.get.splitAt(cursorPosition)
      val commentOpeningPosition = s1.lastIndexOfSlice("(:")
      val closingIndex = s2.indexOfSlice(":)") // TODO generalize tokens
      val commentClosingPosition = if (closingIndex == -1) -1 else closingIndex + s1.length
      // An opener already closed before the cursor does not count.
      val cursorCommented = commentOpeningPosition < commentClosingPosition &&
        commentClosingPosition != -1 && commentOpeningPosition != -1 && s1.lastIndexOfSlice(":)") < commentOpeningPosition
      if(cursorCommented) return (true, false, commentOpeningPosition, commentClosingPosition + 2, commentClosingPosition - commentOpeningPosition + 2)
    }

    // (3.) Check for a comment block whose opening token starts at the cursor
    if(cursorPosition + 1 < doc.getLength()) {
      // Splitting two characters past the cursor lets an opener that starts at the cursor count,
      // which step 2 misses. For example, "(::)" with the cursor at 0 gives start 0, end 4, length
      // 4.
      val (s1, s2) = doc.get.splitAt(cursorPosition + 2)
      val commentOpeningPosition = s1.lastIndexOfSlice("(:")
      val closingIndex = s2.indexOfSlice(":)") // TODO generalize tokens
      val commentClosingPosition = if (closingIndex == -1) -1 else closingIndex + s1.length
      val foCursorCommented = commentOpeningPosition < commentClosingPosition && // Opening position before closing position; -1 before others
        commentClosingPosition != -1 && commentOpeningPosition != -1 && s1.lastIndexOfSlice(":)") < commentOpeningPosition
      if(foCursorCommented) return (true, false, commentOpeningPosition, commentClosingPosition + 2, commentClosingPosition - commentOpeningPosition + 2)
    }

    (false, false, -1, -1, -1)
  }

}
