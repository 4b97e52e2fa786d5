/*
 * Wizard for a rename refactoring with a single user input page; finishing performs the change at
 * once.
 */
package de.elvilin.kiv.ui.wizards

import de.elvilin.kiv.refactoring.CodeRenameRefactoring

import org.eclipse.core.runtime.NullProgressMonitor
import org.eclipse.ltk.core.refactoring.Refactoring
import org.eclipse.ltk.ui.refactoring.RefactoringWizard

class RenameRefactoringWizard(refactoring : Refactoring, flags : Int) extends RefactoringWizard(refactoring, flags)
{
  def addUserInputPages() : Unit = {
    addPage(new RenameRefactoringWizardPage("Rename", this))
  }

  /**
   * The cast requires a CodeRenameRefactoring; the change is built and performed without progress
   * reporting, and the wizard always closes.
   */
  override def performFinish() : Boolean = {
    val change = refactoring.asInstanceOf[CodeRenameRefactoring].createChange(new NullProgressMonitor())
    change.perform(new NullProgressMonitor())
    true
  }
}
