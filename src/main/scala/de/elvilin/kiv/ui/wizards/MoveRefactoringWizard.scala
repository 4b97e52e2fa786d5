package de.elvilin.kiv.ui.wizards

import org.eclipse.ltk.core.refactoring.Refactoring
import org.eclipse.ltk.ui.refactoring.RefactoringWizard
import org.eclipse.core.runtime.NullProgressMonitor

/**
 * This class extends the RefactoringWizard and represents Wizard pane that pops up after the RefactoringAction
 * is triggered. It contains several Pages (extends WizardPage) that each represent a site to prompt the user for input data (if needed).
 */
@SuppressWarnings(Array("org.wartremover.warts.Null"))
class MoveRefactoringWizard(refactoring : Refactoring)
    extends RefactoringWizard(refactoring, RefactoringWizard.DIALOG_BASED_USER_INTERFACE | RefactoringWizard.CHECK_INITIAL_CONDITIONS_ON_OPEN) {

  def addUserInputPages() {
    //Add pages to the wizard here
    addPage(new MoveRefactoringWizardPage("Move", this))
  }

  override def performFinish() : Boolean = {
    // The change is built and performed here, with no progress or cancel feedback. Returning true
    // closes the dialog.
    val change = refactoring.createChange(new NullProgressMonitor());
    change.perform(new NullProgressMonitor())
    true
  }
}
