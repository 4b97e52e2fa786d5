/*
 * Wraps the renaming of a selected token as an Eclipse LTK refactoring. Its change is a
 * RenameTextChange over the document open in the editor. Only the initial check inspects anything,
 * and the final check always returns an empty status.
 */
package de.elvilin.kiv.source

import de.elvilin.kiv.resources.FileModel
import kiv.parser.Terminal

import org.eclipse.core.resources.IFile
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.ltk.core.refactoring.Change
import org.eclipse.ltk.core.refactoring.Refactoring
import org.eclipse.ltk.core.refactoring.RefactoringStatus
import org.eclipse.ui.texteditor.ITextEditor

class CodeRenameRefactoring(editor: ITextEditor, selectedToken: Terminal, tokenString: String, file: IFile, fileModel: FileModel) extends Refactoring {
  val selectedTokenString = tokenString
  
  /**
   * Starts as null, and createChange passes on whatever value it holds at that moment.
   */
  var editedString: String = _
 
  override def checkFinalConditions(monitor: IProgressMonitor) = {
    val refactoringStatus = new RefactoringStatus
    refactoringStatus
  }
  
  override def checkInitialConditions(monitor: IProgressMonitor) = {
    val refactoringStatus = new RefactoringStatus

    // An unmatched token adds only an info entry, which does not block the refactoring.
    if (!TokenMap.MATCHING_TOKENS.contains(TokenMap.get(selectedToken.getId))) {
      refactoringStatus.addInfo("Nothing to rename")
    }
    refactoringStatus
  }
 
  override def createChange(monitor: IProgressMonitor): Change = {
    val docProv = editor.getDocumentProvider()
    // Without a document provider no change is built, and null is returned.
    if (docProv == null) {
      return null
    }
    val document = docProv.getDocument(editor.getEditorInput())
   
    monitor.beginTask("Creating change...", IProgressMonitor.UNKNOWN)
 
    return new RenameTextChange(document, fileModel, selectedToken, tokenString, editedString)
   
  }
  
  override def getName() = ""
}
