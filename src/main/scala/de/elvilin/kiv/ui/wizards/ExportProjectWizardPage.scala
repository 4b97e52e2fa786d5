/*
 * Lets the user pick the ZIP file a project is exported to. A combo field holds the target path,
 * every edit of it reruns validatePage and sets whether the page is complete, and the browse
 * button fills the field from a save dialog. The export wizard reads the result through getPath
 * when Finish is pressed.
 */
package de.elvilin.kiv.ui.wizards

import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Combo
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.events.ModifyEvent
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.widgets.FileDialog
import org.eclipse.ui.PlatformUI
import org.eclipse.jface.wizard.WizardPage
import org.eclipse.swt.events.SelectionAdapter
import org.eclipse.core.resources.IProject
import java.nio.file.Path
import java.nio.file.Paths

class ExportProjectWizardPage(project : IProject) extends WizardPage("Export KIV Project " + project.getName) {
  private var locationField : Combo = _;
  this.setTitle("Export KIV Project " + project.getName)
  this.setDescription("In order to export the KIV project " + project.getName + " select a file name for the ZIP archive.")
    
  override def createControl(parent : Composite) : Unit = {
    val composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(2, false))
    composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL))
    
    val locationLabel = new Label(composite, SWT.NONE)
    locationLabel.setText("&Location")
    locationField = new Combo(composite, SWT.BORDER)
    locationField.setText("")
    locationField.addModifyListener(new ModifyListener(){
      // This also fires when the browse button sets the text, so a picked or cleared path is
      // checked the same way as typed text.
      override def modifyText(e : ModifyEvent) = setPageComplete(validatePage)
    })
    var data = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_HORIZONTAL)
    data.widthHint = ImportProjectWizardPage.SIZING_TEXT_FIELD_WIDTH
    data.horizontalSpan = 1
    locationField.setLayoutData(data)

    val browseButton = new Button(composite, SWT.PUSH)
    browseButton.setText("B&rowse...")
    browseButton.addSelectionListener(new SelectionAdapter(){
      override def widgetSelected(event : SelectionEvent) = handleLocationBrowseButtonPressed
    })
    
    // At creation the field is empty, so the page starts incomplete; the error that validation
    // sets is cleared on the next line so a fresh page shows no complaint.
    this.setPageComplete(validatePage)
    this.setErrorMessage(null)
    this.setMessage(null)
    this.setControl(composite)
  }
  
  def handleLocationBrowseButtonPressed() : Unit = {
    val shell = PlatformUI.getWorkbench.getModalDialogShellProvider.getShell
    val dialog = new FileDialog(shell, SWT.SAVE)
    dialog.setFileName(project.getName + ".zip")
    dialog.setFilterExtensions(Array("*.zip"))
    // The current field text, possibly a full file path rather than a folder, seeds the folder the
    // dialog opens in.
    dialog.setFilterPath(locationField.getText)
    var selectedPath = dialog.open
    
    // Cancelling the dialog yields null; it becomes an empty string, which clears the field and
    // makes the page incomplete again.
    if (selectedPath == null)
      selectedPath = ""
      
    locationField.setText(selectedPath)
  }
  
  protected def validatePage() : Boolean = {
    val filename = locationField.getText
    // The check is case-sensitive: "out.zip" passes, while "out.ZIP" or "out.txt" fail.
    if (!filename.endsWith(".zip")) {
      this.setErrorMessage("The file name does not have the extension .zip")
      return false
    }
    
    val path = Paths.get(filename)
    // A bare name such as "out.zip" has no parent, so a name without a directory is rejected and
    // the message reads "Parent directory null".
    val parent = path.getParent
    if (parent == null || !parent.toFile.exists) {
      this.setErrorMessage(s"Parent directory $parent does not exist")
      return false
    }
    
    this.setErrorMessage(null)
    true
  }
  
  /**
   * Performs no checks itself and relies on the page being complete before Finish is allowed.
   */
  def getPath : Path = Paths.get(locationField.getText)
}
