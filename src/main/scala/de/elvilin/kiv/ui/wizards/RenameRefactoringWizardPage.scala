/*
 * Builds the one input page of a rename wizard, where the user enters a new name for the selected
 * token. createControl only sets up an empty one-column container. The label, text field and
 * checkbox are added the first time the page is shown. Each edit of the text field is copied into
 * the wizard's CodeRenameRefactoring as editedString, which is how the typed name reaches the
 * refactoring.
 */
package de.elvilin.kiv.ui.wizards

import org.eclipse.ltk.ui.refactoring.UserInputWizardPage
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Text
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.events.ModifyEvent
import org.eclipse.jface.dialogs.Dialog
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Button
import de.elvilin.kiv.refactoring.CodeRenameRefactoring

class RenameRefactoringWizardPage(name: String, renameWizard: RenameRefactoringWizard) extends UserInputWizardPage(name) {

  /**
   * Makes setVisible build the widgets only once; without this flag, each time the page is shown
   * again a second set of controls would be added.
   */
  var initialized: Boolean = false
  var renameField : Text = _

  /**
   * The container stays empty here; setVisible fills it on first display, by which time the
   * wizard's refactoring can be read.
   */
  def createControl(parent: Composite): Unit = {
    initializeDialogUnits(parent)
    val composite: Composite = new Composite(parent, SWT.NONE)
    setControl(composite);

    val gridLayout: GridLayout = new GridLayout(1, false)
    gridLayout.verticalSpacing = 8
    composite.setLayout(gridLayout);
  }

  override def setVisible(visible: Boolean): Unit = {
    if (visible && !initialized) {
      initialized = true
      val composite: Composite = getControl().asInstanceOf[Composite]
      createUserInterface(composite)
    
      Dialog.applyDialogFont(composite)
    }
    super.setVisible(visible);
  }

  def createUserInterface(composite: Composite) : Unit = {
    val gridData: GridData = new GridData(SWT.FILL, SWT.FILL, true, false)
    gridData.verticalIndent = 8
    composite.setLayoutData(gridData)
    val gridLayout: GridLayout  = new GridLayout(1, false)
    gridLayout.verticalSpacing = 8
    gridLayout.marginTop = 3
    composite.setLayout(gridLayout);
    
    val label: Label = new Label(composite, SWT.NONE);
    label.setText("New Name:");
    
    renameField = new Text(composite, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
    renameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    
    val updateReferenceCheckBox: Button = new Button(composite, SWT.CHECK)
		updateReferenceCheckBox.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
		updateReferenceCheckBox.setText("Update reference?");
		updateReferenceCheckBox.setSelection(false);
		// The checkbox is always unchecked and disabled, so the user cannot change it.
		updateReferenceCheckBox.setEnabled(false);    
    
    // Assumes the wizard holds a CodeRenameRefactoring; any other refactoring makes this cast
    // throw ClassCastException.
    val refactorer = renameWizard.getRefactoring().asInstanceOf[CodeRenameRefactoring]
    renameField.addModifyListener(new ModifyListener() {
      override def modifyText( event: ModifyEvent): Unit = {
          refactorer.editedString = renameField.getText()
      }
    })
    // Called after the listener is attached, so SWT's modify event copies the selected token into
    // editedString even if the user never types.
    renameField.setText(refactorer.selectedTokenString)
    renameField.setFocus();
    renameField.selectAll();
  }
}
