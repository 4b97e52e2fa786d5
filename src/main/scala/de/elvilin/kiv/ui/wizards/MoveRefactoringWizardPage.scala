/*
 * Wizard page for choosing the specification that a procedure is moved to. As on the extract page,
 * the widgets are built once, on the first showing. A drop-down lists the names of the
 * refactoring's related spec files. Choosing an entry stores the matching file as the
 * refactoring's selected spec file.
 */
package de.elvilin.kiv.ui.wizards

import org.eclipse.ltk.ui.refactoring.UserInputWizardPage
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Label
import org.eclipse.jface.dialogs.Dialog
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.Combo
import de.elvilin.kiv.refactoring.CodeMoveRefactoring
import org.eclipse.swt.events.SelectionListener
import org.eclipse.swt.events.SelectionEvent
import de.elvilin.kiv.resources.ResourceProperties._

@SuppressWarnings(Array("org.wartremover.warts.Null"))
class MoveRefactoringWizardPage(name: String, moveWizard : MoveRefactoringWizard) extends UserInputWizardPage(name) {

  /**
   * Makes setVisible build the widgets only the first time the page is shown.
   */
  var initialized : Boolean = false
  /**
   * Null until the page is first shown.
   */
  var combobox : Combo = _
 
  def createControl(parent : Composite) {
    initializeDialogUnits(parent);
 
    val composite = new Composite(parent, org.eclipse.swt.SWT.NONE);
    setControl(composite);
     
    val gridLayout = new GridLayout(1, false);
    gridLayout.verticalSpacing = 8;
    composite.setLayout(gridLayout)
  }
 
  override def setVisible (visible : Boolean) {
    if (visible && !initialized) {
      initialized = true;
      val composite = getControl.asInstanceOf[Composite];
      createUserInterface(composite);
      Dialog.applyDialogFont(composite);
    }
    super.setVisible(visible);
  }

  def createUserInterface(composite : Composite) {

    val gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
    gridData.verticalIndent = 8;
    composite.setLayoutData(gridData);
    val gridLayout2 = new GridLayout(1, false);
    gridLayout2.verticalSpacing = 8;
    gridLayout2.marginTop = 3;
    composite.setLayout(gridLayout2);

    val refactorer = moveWizard.getRefactoring.asInstanceOf[CodeMoveRefactoring]
    val label = new Label(composite, org.eclipse.swt.SWT.NONE);
    label.setText("Select the specification, where you want to move the procedure to:");

    combobox = new Combo(composite, org.eclipse.swt.SWT.DROP_DOWN)
    
    // The items follow the order of relatedSpecFiles; if two files share a name, find below always
    // returns the first of them.
    val specNames = refactorer.relatedSpecFiles.map(file => {file.specName}).toArray
    combobox.setItems(specNames: _*)
    combobox.addSelectionListener(new SelectionListener() {
      override def widgetSelected(event : SelectionEvent) {
        // The file is found by the text of the chosen item, not by its index; get throws
        // NoSuchElementException if no file has that name.
        refactorer.selectedSpecFile = refactorer.relatedSpecFiles.find(file => 
        		{file.specName == combobox.getItem(combobox.getSelectionIndex())}).get
      }
    
      // Default selection, such as pressing Enter, takes the typed name; a name that is no item
      // keeps the previous spec file.
      override def widgetDefaultSelected(event : SelectionEvent) {
        // With DROP_DOWN the text can be typed freely, so the lookup may find nothing, which is
        // why foreach is used instead of get.
        refactorer.relatedSpecFiles.find(file => 
        		{file.specName == combobox.getText()}).foreach(refactorer.selectedSpecFile = _)
      }
    })
  }
}
