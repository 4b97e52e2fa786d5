package de.elvilin.kiv.ui.wizards

import org.eclipse.ltk.ui.refactoring.RefactoringWizard
import org.eclipse.ltk.core.refactoring.Refactoring
import de.elvilin.kiv.refactoring.CodeExtractRefactoring
import org.eclipse.core.runtime.NullProgressMonitor

/**
 * This class extends the RefactoringWizard and represents the Wizard that pops up (in this case) after the RefactoringAction
 * is triggered. It can contain several Pages (extends WizardPage) that each represent a site to prompt the user for input data (if needed).
 */
@SuppressWarnings(Array("org.wartremover.warts.Null"))
class ExtractRefactoringWizard(refactoring : Refactoring)
    extends RefactoringWizard(refactoring, RefactoringWizard.DIALOG_BASED_USER_INTERFACE | RefactoringWizard.CHECK_INITIAL_CONDITIONS_ON_OPEN) {

  def addUserInputPages() {

    val extract = refactoring.asInstanceOf[CodeExtractRefactoring]
    //Add pages to the wizard here
    addPage(new ExtractRefactoringWizardPage(extract.extracttype, "Extract", this))
  }

  /**
   * Runs the change right away with no progress reporting or cancellation, and returns true so the
   * dialog closes.
   */
  override def performFinish() : Boolean = {
    //If a wrong selection was found before, the finish should not be accepted
    if (refactoring.asInstanceOf[CodeExtractRefactoring].extracttype == 3)
      // Extract type 3 means the page showed only a message and no name field, so finishing is
      // refused and the dialog stays open.
      return false

    val change = refactoring.createChange(new NullProgressMonitor())
    change.perform(new NullProgressMonitor())
    true //return true to close the dialog
  }
}
