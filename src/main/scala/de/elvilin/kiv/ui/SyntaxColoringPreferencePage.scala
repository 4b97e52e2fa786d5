/*
 * Builds the plugin's syntax colouring preference page: a list of token kinds, a stacked panel
 * that shows one settings group per kind, and a separate checkbox for highlighting variable
 * occurrences. Every colour and style editor is registered with addField, so the field-editor page
 * loads and stores all of them against the preference store set in init, including editors in
 * groups hidden behind the stack.
 */
package de.elvilin.kiv.ui

import de.elvilin.kiv.Settings
import de.elvilin.kiv.KIVPlugin
import org.eclipse.jface.preference.{BooleanFieldEditor, ColorFieldEditor, FieldEditorPreferencePage}
import org.eclipse.swt.widgets.{Composite, Group, List}
import org.eclipse.swt.SWT
import org.eclipse.swt.custom.StackLayout
import org.eclipse.swt.events.{SelectionEvent, SelectionListener}
import org.eclipse.swt.layout.{FillLayout, GridData, GridLayout}
import org.eclipse.ui.IWorkbench
import org.eclipse.ui.IWorkbenchPreferencePage

class SyntaxColoringPreferencePage extends FieldEditorPreferencePage(FieldEditorPreferencePage.GRID) with IWorkbenchPreferencePage {

  override def init(wb: IWorkbench): Unit = {
    setPreferenceStore(KIVPlugin.getDefault.getPreferenceStore)
    setDescription("Syntax Color settings\n")
  }

  override protected def createFieldEditors(): Unit = {
    // The grid has two columns, so the element list's group sits left, the stacked settings group
    // sits right, and the extended settings group wraps to the next row.
    val toplevel = new Composite(getFieldEditorParent(), SWT.NONE)
    val gridLayout = new GridLayout()
    gridLayout.numColumns = 2
    toplevel.setLayout(gridLayout)
    toplevel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL))

    val selectionGroup = new Group(toplevel, SWT.SHADOW_NONE)
    selectionGroup.setText("Element:")
    selectionGroup.setLayout(new FillLayout())
    selectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false))

    val tokenNameList = new List(selectionGroup, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE)
    // The entries are the first value of each TOKEN_NAME_MAP pair, in its iteration order; the
    // second value is only used to form preference keys.
    Settings.TOKEN_NAME_MAP.foreach(tuple => tokenNameList.add(tuple._1))

    val stackingGroup = new Group(toplevel, SWT.NONE)
    val stackLayout = new StackLayout()
    stackingGroup.setLayout(stackLayout)

    // The result maps display name to group. For a pair whose second value is k, the five editors
    // store under k plus each Settings suffix, so each token kind has its own colour and four
    // style flags.
    val groups = Settings.TOKEN_NAME_MAP.map { token: (String, String) =>
      val settingsGroup: Group = new Group(stackingGroup, SWT.NONE)
      settingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false))

      addField(new ColorFieldEditor(token._2 + Settings.SYNTAX_COLOR, Settings.SYNTAX_COLOR_STRING, settingsGroup))

      addField(new BooleanFieldEditor(token._2 + Settings.SYNTAX_BOLD, Settings.SYNTAX_BOLD_STRING, settingsGroup))
      addField(new BooleanFieldEditor(token._2 + Settings.SYNTAX_ITALIC, Settings.SYNTAX_ITALIC_STRING, settingsGroup))
      addField(new BooleanFieldEditor(token._2 + Settings.SYNTAX_STRIKETHROUGH, Settings.SYNTAX_STRIKETHROUGH_STRING, settingsGroup))
      addField(new BooleanFieldEditor(token._2 + Settings.SYNTAX_UNDERLINED, Settings.SYNTAX_UNDERLINED_STRING, settingsGroup))

      token._1 -> settingsGroup
    }

    // TOKEN_NAME_MAP must hold at least one entry, because with an empty list the selection index
    // stays -1 and getItem(-1) has no item to return.
    tokenNameList.select(0)
    stackLayout.topControl = groups.get(tokenNameList.getItem(tokenNameList.getSelectionIndex)).get
    tokenNameList.addSelectionListener(new SelectionListener {
      override def widgetDefaultSelected(selectionEvent: SelectionEvent): Unit = {}

      override def widgetSelected(selectionEvent: SelectionEvent): Unit = {
        stackLayout.topControl = groups.get(tokenNameList.getItem(tokenNameList.getSelectionIndex)).get
        // Changing topControl alone does not redraw, so layout() makes the stack show the newly
        // chosen group.
        stackingGroup.layout()
      }
    })

    val settingsGroup = new Group(toplevel, SWT.SHADOW_NONE)
    settingsGroup.setText("Extended Settings:")
    settingsGroup.setLayout(new FillLayout())
    settingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false))

    addField(new BooleanFieldEditor(Settings.HIGHLIGHT_VARIABLES, "Highlight variable occurrences", settingsGroup))
  }
}
