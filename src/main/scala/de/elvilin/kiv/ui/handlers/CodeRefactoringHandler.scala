/*
 * Starts a rename refactoring for the token under the caret in the active text editor. It reads
 * the caret offset, looks the token up in the file model of the edited resource, and opens a
 * dialog-based rename wizard that checks initial conditions on open. A missing editor, file or
 * token, or a token that cannot be renamed, ends the command quietly with null.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.{AbstractHandler, ExecutionEvent}
import org.eclipse.jface.text.ITextSelection
import de.elvilin.kiv.resources.{ResourceLookup, ResourceProperties}
import de.elvilin.kiv.refactoring.CodeRenameRefactoring
import org.eclipse.ltk.ui.refactoring.{RefactoringWizard, RefactoringWizardOpenOperation}

import de.elvilin.kiv.ui.wizards.RenameRefactoringWizard
import org.eclipse.ui.PlatformUI

class CodeRefactoringHandler extends AbstractHandler {
  override def execute(event: ExecutionEvent): AnyRef = {
    val editor = ResourceLookup.activeTextEditor
    if (editor == null) return null
    // Only the start of the selection is used, so with a range selected the token at its first
    // character is renamed.
    val cursorOffset = editor.getSelectionProvider.getSelection.asInstanceOf[ITextSelection].getOffset
    val file = ResourceLookup.documentResource
    if (file == null) return null
    val fileModel = ResourceProperties.toResourceProperties(file).fileModel
    val selectedToken = fileModel.tokenAt(cursorOffset).getOrElse({
      // TODO No Token Selected message
      return null
    })
    // Tokens that can not be renamed are ignored without any message.
    if(!selectedToken.canRename){
      return null
    }
    val refactorer: CodeRenameRefactoring = new CodeRenameRefactoring(editor, selectedToken, file, fileModel)
    val refactoringWizard = new RenameRefactoringWizard(refactorer, RefactoringWizard.DIALOG_BASED_USER_INTERFACE | RefactoringWizard.CHECK_INITIAL_CONDITIONS_ON_OPEN)
    val refactoringWizardOpenOperation = new RefactoringWizardOpenOperation(refactoringWizard)
    val shell = PlatformUI.getWorkbench.getModalDialogShellProvider.getShell()
    // The empty string is passed as the dialog title.
    refactoringWizardOpenOperation.run(shell, "")

    null
  }
}
