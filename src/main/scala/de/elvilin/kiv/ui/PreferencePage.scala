/*
 * Builds the KIV preference page from field editors that read and write the plugin's preference
 * store. init sets the store, and createFieldEditors then stacks three groups: library and launch
 * settings, console output flags, and a font download button. KivHomeFieldEditor turns one string
 * preference into three radio choices plus a text field and stores the chosen string.
 * KIVFontFieldEditor keeps no preference and only saves a font file bundled with the plugin. As
 * with any FieldEditor, doFillIntoGrid must create the widgets before doLoad, updateValue or
 * doStore touch them.
 */
package de.elvilin.kiv.ui

import de.elvilin.kiv.KIVPlugin
import de.elvilin.kiv.Settings

import java.io.FileOutputStream

import org.eclipse.ui.IWorkbenchPreferencePage
import org.eclipse.ui.IWorkbench
import org.eclipse.ui.PlatformUI
import org.eclipse.jface.preference._
import org.eclipse.swt.SWT
import org.eclipse.swt.SWT._
import org.eclipse.swt.layout._
import org.eclipse.swt.widgets._
import org.eclipse.swt.events._

class PreferencePage extends FieldEditorPreferencePage(FieldEditorPreferencePage.GRID) with IWorkbenchPreferencePage {

  
  override def init(workbench : IWorkbench) : Unit = {
    // The store is set here, before createFieldEditors runs, so every editor added later loads and
    // stores through the plugin's store.
    this.setPreferenceStore(KIVPlugin.getDefault().getPreferenceStore())
    setDescription("KIV settings\n")
  }
  
  @Override
  override protected def createFieldEditors() : Unit = {
    // A one-column GridLayout stacks the three groups vertically, and each group fills the width.
    val toplevel = new org.eclipse.swt.widgets.Composite(getFieldEditorParent(), NONE)
    toplevel.setLayout(new org.eclipse.swt.layout.GridLayout())
    toplevel.setLayoutData(new org.eclipse.swt.layout.GridData(GridData.FILL_HORIZONTAL))
    
    val kivGroup = new Group(toplevel, SHADOW_NONE)
    kivGroup.setText("KIV Paramters")
    kivGroup.setLayoutData(new org.eclipse.swt.layout.GridData(GridData.FILL, GridData.BEGINNING, true, false))
    
    addField(new PreferencePage.KivHomeFieldEditor(Settings.KIVHOME, "Library", kivGroup))
    addField(new StringFieldEditor(Settings.STACKSIZE, "Stack size", kivGroup))
    addField(new StringFieldEditor(Settings.PERMGENSIZE, "PermGen size", kivGroup))
    addField(new BooleanFieldEditor(Settings.INTERNAL_EDITOR, "Use Eclipse Editor (not $KIVEDITOR)", kivGroup))
    addField(new BooleanFieldEditor(Settings.EXPERT, "Run KIV in expert mode (exposes some experimental features)", kivGroup))
    addField(new BooleanFieldEditor(Settings.FORK, "Run KIV in separate process", kivGroup))
    
    
    
    val debugGroup = new Group(toplevel, SHADOW_NONE)
    debugGroup.setText("Output message settings")
    debugGroup.setLayoutData(new org.eclipse.swt.layout.GridData(GridData.FILL, GridData.BEGINNING, true, false))
    
    addField(new BooleanFieldEditor(Settings.CONSOLE_OUT, "Informative output", debugGroup))
    addField(new BooleanFieldEditor(Settings.CONSOLE_DEBUG, "Debug output", debugGroup))
    addField(new BooleanFieldEditor(Settings.CONSOLE_ERROR, "Error output", debugGroup))
    
    val fontGroup = new Group(toplevel, SHADOW_NONE)
    fontGroup.setText("Install KIV font")
    fontGroup.setLayoutData(new org.eclipse.swt.layout.GridData(GridData.FILL, GridData.BEGINNING, true, false))
    // Empty preference name and label, because this editor only hosts a button and its load and
    // store hooks do nothing.
    addField(new KIVFontFieldEditor("", "", fontGroup))
    
    
  }
}

object PreferencePage {
  
  val PAGE_ID = "de.elvilin.kiv.ui.preferencePage"
  
  /**
   * value holds the chosen string: KIVHOME_DEFAULT means the plugin copy, KIVHOME_ENVIRON means
   * the environment variable, and any other string is a custom path.
   */
  class KivHomeFieldEditor(preference : String, title : String, parent : Composite) extends FieldEditor(preference, title, parent) {
    private var radioBox : Composite = _
    private var value : String = _
    
    private var pluginButton : Button = _
    private var kivhomeButton : Button = _
    private var customButton : Button = _
    private var customText : Text = _
    
    /**
     * Example: "/opt/kiv" matches neither constant, so Other is selected, the text shows
     * "/opt/kiv" and is enabled. With KIVHOME_ENVIRON, $KIVHOME is selected and the text stays
     * unchanged but disabled.
     */
    private def updateValue(selectedValue : String) : Unit = {
      value = selectedValue
      // setSelection does not clear the other radio buttons, so each one is set
      pluginButton.setSelection(value == Settings.KIVHOME_DEFAULT)
      kivhomeButton.setSelection(value == Settings.KIVHOME_ENVIRON)
      customButton.setSelection(!pluginButton.getSelection && !kivhomeButton.getSelection)
      if (customButton.getSelection)
        customText.setText(value)
      customText.setEnabled(customButton.getSelection())
    }
    
  /**
   * Only the label and the radio row are resized. customText keeps the span it got in
   * doFillIntoGrid.
   */
  protected def adjustForNumColumns(numColumns : Int) : Unit= {
    val control : Control = this.getLabelControl()
    if (control != null)
      control.getLayoutData().asInstanceOf[GridData].horizontalSpan = numColumns
    (radioBox.getLayoutData()).asInstanceOf[GridData].horizontalSpan = numColumns
  }

  /**
   * Builds three rows in parent: the label, a composite holding the three radio buttons side by
   * side, and the text field.
   */
  protected def doFillIntoGrid(parent : Composite, numColumns : Int) : Unit = {
    var data : GridData = null;
    val label = this.getLabelControl(parent)
    
    data = new GridData()
    data.horizontalSpan = numColumns
    label.setLayoutData(data)
    radioBox = new Composite(parent, SWT.NONE)
    var layout = new GridLayout()
    layout.marginWidth = 0
    layout.marginHeight = 0
    layout.horizontalSpacing = 8
    layout.numColumns = numColumns
    radioBox.setLayout(layout)
    
    
    data = new GridData()
    data.horizontalSpan = numColumns
    radioBox.setLayoutData(data)
    
    pluginButton = new Button(radioBox, SWT.RADIO)
    // If setting up the plugin button throws, it stays in the row, disabled and marked as not
    // installed.
    try {
      pluginButton.setText("From Plugin")
      pluginButton.addSelectionListener(new SelectionAdapter() {
        override def widgetSelected(event : SelectionEvent) : Unit = {
          // Keeps the old value so that fireValueChanged reports the change, and clears the
          // default flag so the page treats the value as user-chosen.
          val oldValue = value
          value = Settings.KIVHOME_DEFAULT;
          setPresentsDefaultValue(false)
          fireValueChanged(FieldEditor.VALUE, oldValue, value)
        }
      })
    } catch { case e: Exception => {
      pluginButton.setEnabled(false)
      pluginButton.setText("From Plugin (not installed)")
    } }
    kivhomeButton = new Button(radioBox, SWT.RADIO)
    kivhomeButton.setText("$KIVHOME")
    kivhomeButton.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(event : SelectionEvent) : Unit = {
        val oldValue = value
        value = Settings.KIVHOME_ENVIRON;
        setPresentsDefaultValue(false)
        fireValueChanged(FieldEditor.VALUE, oldValue, value)
      }
    })
    
    customButton = new Button(radioBox, SWT.RADIO)
    customButton.setText("Other:")
    customButton.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(event : SelectionEvent) : Unit = {
        customText.setEnabled(customButton.getSelection())
        // The deselected button gets this event too, and then leaves value to the selected one.
        if (customButton.getSelection()) {
          val oldValue = value
          value = customText.getText();
          setPresentsDefaultValue(false)
          fireValueChanged(FieldEditor.VALUE, oldValue, value)
        }
      }
    })

    // Created in parent rather than in radioBox, so it takes its own full-width row under the
    // buttons.
    this.customText = new Text(parent, SWT.SINGLE | SWT.BORDER)
    data = new GridData()
    data.horizontalSpan = numColumns
    data.horizontalAlignment = GridData.FILL
    data.grabExcessHorizontalSpace = true
    customText.setLayoutData(data)
    // Typed text reaches value only when focus leaves the field, and no change event is fired for
    // it.
    customText.addFocusListener(new FocusAdapter() {
      override def focusLost(e : FocusEvent) : Unit = {
        value = customText.getText()
      }
    })
  }

  protected def doLoad() : Unit = {
    // The widgets must already exist here, because updateValue sets their selection.
    updateValue(getPreferenceStore().getString(getPreferenceName()))
  }

  protected def doLoadDefault() : Unit = {
    updateValue(getPreferenceStore().getDefaultString(getPreferenceName()))
  }

  protected def doStore() : Unit = {
    // A null value means nothing was loaded or chosen, so the preference falls back to its
    // default.
    if (value == null)
      getPreferenceStore().setToDefault(getPreferenceName())
    else
      getPreferenceStore().setValue(getPreferenceName(), value)
  }

  @Override
  def getNumberOfControls() : Int = {
    // One control, so this editor asks the page for only a single grid column.
    return 1
  }
  }
  
}

/**
 * A field editor in form only: every load, store and layout hook is empty, and its single action
 * is saving the font file.
 */
class KIVFontFieldEditor(preference : String, title : String, parent : Composite) extends FieldEditor(preference, title, parent) {
  private var fontInstallButton : Button = _
  private var composite : Composite = _
  private var label : Label = _

  private def updateValue(selectedValue : String) : Unit = {
  }

  protected def adjustForNumColumns(numColumns : Int) : Unit = {
  }

  /**
   * Label and button sit in one composite that uses numColumns columns.
   */
  protected def doFillIntoGrid(parent : Composite, numColumns : Int) : Unit = {
    composite = new Composite(parent, SWT.NONE)
    val layout = new GridLayout()
    layout.marginWidth = 0
    layout.marginHeight = 0
    layout.horizontalSpacing = 8
    layout.numColumns = numColumns
    composite.setLayout(layout)
    label = new Label(composite, SWT.NONE)
    label.setText("The default fonts on Windows machines are not the best for \nviewing KIV specifications.\nThe KIV font can be obtained by clicking the button below.\nSave the font and install it on your machine")
    fontInstallButton = new Button(composite, SWT.PUSH)
    fontInstallButton.setText("  Obtain KIV font  ")
    fontInstallButton.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e : SelectionEvent) : Unit = {
        copyFont()
      }
    })
  }

  // asks for a target file and copies the bundled font resource there
  private def copyFont() : Unit = {
    val shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell()
    val fd = new FileDialog(shell, SWT.SAVE)
    fd.setText("Save font")
    val filterExt = Array("*.ttf")
    fd.setFileName("KIV.ttf")
    fd.setFilterExtensions(filterExt)
    val filename = fd.open()
    // A cancelled dialog returns null, and then nothing is written.
    if (filename == null)
      return
    try {
      val classLoader = this.getClass().getClassLoader()
      // The font is found through this class's class loader. If it is missing, the method returns
      // without telling the user.
      val url = classLoader.getResource("font/KIV.ttf")
      if (url == null)
        return
      val inputStream = url.openStream()
      if (inputStream == null)
        return
      try {
        val outputStream = new FileOutputStream(filename)
        // Copies in 1024-byte chunks until read returns -1. The nested finally blocks close the
        // output and then the input, even if the copy throws.
        val buf = Array.ofDim[Byte](1024)
        try {
          var i = inputStream.read(buf)
          while (i != -1) {
            outputStream.write(buf, 0, i)
            i = inputStream.read(buf)
          }
        } finally outputStream.close()
      } finally inputStream.close()
    } catch {
      // Failures are only printed to standard error, and no dialog is shown.
      case e : Exception => Console.error.println("Unable to save KIV font: " + e.getMessage())
    }
  }

  protected def doLoad() : Unit = {
  }

  protected def doLoadDefault() : Unit = {
  }

  protected def doStore() : Unit = {
  }

  def getNumberOfControls() : Int = 1
}
