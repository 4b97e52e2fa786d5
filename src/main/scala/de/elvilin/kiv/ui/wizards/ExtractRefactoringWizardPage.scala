/*
 * Wizard page that asks for the name of the code being extracted, and for a function also its
 * return type. Creating the control yields only an empty composite; the widgets are built once,
 * the first time the page becomes visible. The text fields write each edit straight into the
 * refactoring object held by the wizard. The extract type picks the label text, and type 3 shows
 * only a message with no input fields.
 */
package de.elvilin.kiv.ui.wizards
import org.eclipse.ltk.ui.refactoring.UserInputWizardPage
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Text
import org.eclipse.jface.dialogs.Dialog
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.events.ModifyEvent
import de.elvilin.kiv.refactoring.CodeExtractRefactoring

@SuppressWarnings(Array("org.wartremover.warts.Null"))
class ExtractRefactoringWizardPage(extracttype : Int, name : String, extractWizard : ExtractRefactoringWizard)
    extends UserInputWizardPage(name) {

  /**
   * Makes setVisible build the widgets only on the first showing, however often the page is shown
   * or hidden.
   */
  var initialized = false
  /**
   * Null until createUserInterface runs, and still null afterwards when the extract type is 3.
   */
  var nameField : Text = _
  /**
   * Created only when the extract type is 2, so it stays null for every other type.
   */
  var returnTypeField : Text = _

  def createControl(parent : Composite) {
    initializeDialogUnits(parent)

    val composite = new Composite(parent, org.eclipse.swt.SWT.NONE)
    setControl(composite)

    val gridLayout = new GridLayout(1, false)
    gridLayout.verticalSpacing = 8
    composite.setLayout(gridLayout)
  }

  override def setVisible(visible : Boolean) {
    //Build the user interface the first time the page is shown
    if (visible && !initialized) {
      initialized = true
      val composite = getControl.asInstanceOf[Composite]
      createUserInterface(composite)
      Dialog.applyDialogFont(composite)
    }
    super.setVisible(visible)
  }

  def createUserInterface(composite : Composite) {

    val gridData = new GridData(GridData.FILL, GridData.FILL, true, false);
    gridData.verticalIndent = 8;
    composite.setLayoutData(gridData);
    val gridLayout2 = new GridLayout(1, false)
    gridLayout2.verticalSpacing = 8
    gridLayout2.marginTop = 3
    composite.setLayout(gridLayout2)

    val label = new Label(composite, org.eclipse.swt.SWT.NONE)
    // A value outside 0 to 3 matches no case, so Scala throws a MatchError here.
    extracttype match {
      case 0 => label.setText("Name of extracted Prozedure:")
      case 1 => label.setText("Name of extracted Predicate:")
      case 2 => label.setText("Name of extracted Function:")
      case 3 =>
        label.setText("No expression or programm found. Refactoring not possible")
        // Leaves before any text field or listener exists, so the refactoring's name and return
        // type stay as they were.
        return
    }
    nameField = new Text(composite, org.eclipse.swt.SWT.SINGLE | org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.LEFT)
    nameField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL))

    val refactorer = extractWizard.getRefactoring.asInstanceOf[CodeExtractRefactoring]

    val textFoundExpression = new Label(composite, org.eclipse.swt.SWT.NONE)
    textFoundExpression.setText("Found Expression/Programm:\n " + refactorer.selectedString)

    if (extracttype == 2) {
      val label2 = new Label(composite, org.eclipse.swt.SWT.NONE)
      label2.setText("Returntype of Function:");

      returnTypeField = new Text(composite, org.eclipse.swt.SWT.SINGLE | org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.LEFT)
      returnTypeField.setLayoutData(new GridData(GridData.FILL_HORIZONTAL))
      // The field is filled before its listener is attached, so showing the current return type
      // does not write it back.
      returnTypeField.setText(refactorer.returntype)
      returnTypeField.addModifyListener(new ModifyListener() {
        def modifyText(event : ModifyEvent) {
          refactorer.returntype = returnTypeField.getText
        }
      })
    }

    //Necessary to update the content of the refactoring object if we change something
    nameField.addModifyListener(new ModifyListener() {
      def modifyText(event : ModifyEvent) {
        // The default name is set after this listener is attached, so editedName starts as
        // "Extracted" even if the user never types.
        refactorer.editedName = nameField.getText
      }
    })

    //Fill in the default name
    nameField.setText("Extracted");

    // Select contents of text field for easy editing.
    nameField.setFocus();
    // With the default text selected, the first keystroke replaces it.
    nameField.selectAll();
  }
}
