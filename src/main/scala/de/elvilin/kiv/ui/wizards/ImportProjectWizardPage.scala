/*
 * Lets the user pick an existing KIV project directory (one holding the devgraph file) to import.
 * The path can come from a history combo, a directory dialog or a table of sibling project
 * directories. Every edit of the combo, click of the confirm checkbox or change of table selection
 * reruns validatePage. Validation checks the path, records it in the Settings history, refills the
 * table from the path's parent directory and decides whether the page is complete. getProjects
 * then turns the final state into the paths to import. createControl must run before any
 * validation, since the widget fields stay null until then.
 */
package de.elvilin.kiv.ui.wizards

import de.elvilin.kiv.Settings
import de.elvilin.kiv.project.Nature
import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.resources.ResourceProperties
import de.elvilin.kiv.ui.Console

import java.io.File
import java.io.FileFilter
import java.io.IOException

import org.eclipse.core.internal.resources.ProjectDescriptionReader
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.runtime.IPath
import org.eclipse.core.runtime.Path
import org.eclipse.jface.dialogs.Dialog
import org.eclipse.jface.wizard.WizardPage
import org.eclipse.swt.SWT
import org.eclipse.swt.events.ModifyEvent
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.events.SelectionAdapter
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Combo
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.DirectoryDialog
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Table
import org.eclipse.swt.widgets.TableColumn
import org.eclipse.swt.widgets.TableItem
import org.eclipse.ui.PlatformUI

object ImportProjectWizardPage {
  /**
   * Width hint, in pixels, for the location combo.
   */
  val SIZING_TEXT_FIELD_WIDTH: Int = 250
}
class ImportProjectWizardPage(path: Option[String]) extends WizardPage("Import existing KIV Project") {
  setTitle("Import existing KIV Project")
  setDescription("In order to import a KIV project select the root folder or any file within.")

  /**
   * Holds the path being validated, except while several table rows are selected: then it is
   * disabled and shows a summary text instead of a path.
   */
  var locationField : Combo = null
  var overwriteCheck : Button = null
  var overwriteLabel : Label = null

  var siblingProjectsTable : Table = null
  /**
   * Parent directory whose KIV subdirectories fill the table; table row texts are appended to it
   * to form project paths. It stays null until the first valid location.
   */
  var siblingProjectsPath : IPath = _

  /**
   * When the combo is disabled, its text is a summary rather than a path, so the page counts as
   * complete without checking it.
   */
  protected def validatePage(): Boolean = {
    val location : IPath = getProjectLocationPath()
    if(!locationField.isEnabled()) {
      setErrorMessage(null)
    } else if(!validateProjectPath(location)) {
      return false
    }
    true
  }

  /**
   * Checks run in order: the path exists, is a directory, holds a devgraph file, and no workspace
   * project has its last segment as name; each failure clears and disables the checkbox. The
   * history and sibling table are updated only after the devgraph check passes, so only real KIV
   * projects enter the history. Example: /data/kiv/foo gives the name foo and the file
   * <workspace>/foo/.project.
   */
  def validateProjectPath(location : IPath) : Boolean = {
    val toplevel : File = location.toFile()
    if(!toplevel.exists()) {
      setErrorMessage("The specified project path does not exist.")
      overwriteCheck.setSelection(false)
      overwriteCheck.setEnabled(false)
      return false
    }
    if(!toplevel.isDirectory()) {
      setErrorMessage("The specified project path is not a directory.")
      overwriteCheck.setSelection(false)
      overwriteCheck.setEnabled(false)
      return false
    }
    val devgraph_path : IPath = location.append(ResourceProperties.DEVGRAPH)
    val devgraph_file : File = devgraph_path.toFile()
    if(!devgraph_file.exists() || !devgraph_file.isFile()) {
      setErrorMessage("The specified directory does not contain a KIV project (no devgraph found).")
      overwriteCheck.setSelection(false)
      overwriteCheck.setEnabled(false)
      return false
    }

    addProjectPath()

    val name : String = location.lastSegment()
    val root = ResourcesPlugin.getWorkspace().getRoot()
    val project = root.getProject(name)
    if(project.exists()) {
      setErrorMessage("A project of the same name already exists.")
      overwriteCheck.setSelection(false)
      overwriteCheck.setEnabled(false)
      return false
    }
    val rootPath : IPath = root.getLocation()
    val projectPath : IPath = rootPath.append(name)
    val projectFile = projectPath.append(".project")

    val pdr = new ProjectDescriptionReader(ResourcesPlugin.getWorkspace)
    // A location under the workspace root skips the .project check entirely; an IOException while
    // reading is ignored and the path counts as valid.
    val isLocal = rootPath.isPrefixOf(location)
    if(!isLocal) try {
      val pd = pdr.read(projectFile)
      if(pd.hasNature(Nature.NATURE_ID)) {
        var ok = true
        // An existing KIV-nature project folder may hold only .project and .settings; any other
        // entry rejects the location.
        for(fn <- projectPath.toFile().list()) {
          ok = ok && (fn == ".project" || fn == ".settings")
        }
        if(!ok) {
          setErrorMessage("Cannot update links in an existing eclipse project.")
          overwriteCheck.setSelection(false)
          overwriteCheck.setEnabled(false)
          return false
        }
        // Enabling only a disabled checkbox keeps a tick the user already set across later
        // revalidations, while the first time it appears unticked.
        if(!overwriteCheck.getEnabled()) {
          overwriteCheck.setSelection(false)
          overwriteCheck.setEnabled(true)
        }
        if(!overwriteCheck.getSelection()) {
          setErrorMessage("An eclipse project file already exists. Please confirm to update links.")
          return false
        }
      } else {
        // A .project without the KIV nature does not block the import and needs no confirmation.
        overwriteCheck.setSelection(false)
        overwriteCheck.setEnabled(false)
      }
    } catch {
      case e : IOException => {}
    }
    setErrorMessage(null)
    return true
  }

  private def getProjectLocationPath() : IPath = {
    new Path(locationField.getText())
  }

  /**
   * With no rows selected, the typed location is the single project. Example: sibling directory
   * /data/kiv with rows a and b selected gives /data/kiv/a and /data/kiv/b.
   */
  def getProjects() : Array[IPath] = {
    val items : Array[TableItem] = siblingProjectsTable.getSelection()
    if(items == null || items.length == 0) {
      return Array(getProjectLocationPath())
    }
    val paths : Array[IPath] = new Array[IPath](items.length)
    for(i <- 0 to (items.length - 1)) {
      paths(i) = siblingProjectsPath.append(items(i).getText())
    }
    return paths
  }

  /**
   * Builds a four-column grid: label, combo, browse and remove buttons on the first row, then the
   * checkbox, info label and table each spanning all columns.
   */
  override def createControl(parent : Composite) {

    var data : GridData = null
    val columns : Int = 4

    // project composite
    val composite : Composite = new Composite(parent, SWT.NONE)
    // layout
    val layout : GridLayout = new GridLayout(columns, false)
    data = new GridData(GridData.FILL_HORIZONTAL)

    composite.setLayout(layout)
    composite.setLayoutData(data)

    val locationLabel : Label = new Label(composite, SWT.NONE)
    locationLabel.setText("&Location")

    // project location entry field
    locationField = new Combo(composite, SWT.BORDER)
    locationField.setItems(Settings.projectLocations: _*)
    // The most recent location is preselected, or the first history entry if it is not in the
    // list.
    val i = locationField.indexOf(Settings.recentProjectLocation)
    locationField.select(if(i < 0) 0 else i)
    data = new GridData(GridData.FILL_HORIZONTAL)
    data.widthHint = ImportProjectWizardPage.SIZING_TEXT_FIELD_WIDTH
    data.horizontalSpan = 1
    locationField.setLayoutData(data)
    locationField.addModifyListener(new ModifyListener() {
      // This runs in the listener's constructor, before the listener is registered, so a given path
      // replaces the selected history entry without triggering validation.
      path.foreach(locationField.setText)
      def modifyText(e : ModifyEvent) {
        setPageComplete(validatePage())
      }
    })

    // browse button
    val browseButton : Button = new Button(composite, SWT.PUSH)
    browseButton.setText("B&rowse...")
    browseButton.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(event : SelectionEvent) {
        handleLocationBrowseButtonPressed()
      }
    })

    // remove button
    val removeLocationButton : Button = new Button(composite, SWT.PUSH)
    removeLocationButton.setImage(ResourceLookup.stockImage("IMG_TOOL_DELETE"))
    removeLocationButton.setToolTipText("Delete current project location from history.")
    removeLocationButton.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(event : SelectionEvent) {
        removeCurrentLocation()
      }
    })

    // checkbox
    overwriteCheck = new Button(composite, SWT.CHECK)
    overwriteCheck.setText("Confirm to update links in the existing Eclipse project");
    overwriteCheck.setEnabled(false)
    overwriteCheck.setSelection(false);
    overwriteCheck.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e : SelectionEvent) {
        setPageComplete(validatePage())
      }
    })
    data = new GridData()
    data.horizontalSpan = columns
    overwriteCheck.setLayoutData(data)

    // some info on what will happen
    overwriteLabel = new Label(composite, SWT.NONE)
    overwriteLabel.setText("")
    data = new GridData()
    data.horizontalSpan = columns
    overwriteLabel.setLayoutData(data)

    // table of available projects
    data = new GridData(SWT.FILL, SWT.FILL, true, true)
    data.horizontalSpan = columns
    // Multi-selection is what allows several sibling projects to be imported at once.
    siblingProjectsTable	= new Table(composite, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION)
    siblingProjectsTable.setLayoutData(data)
    val column : TableColumn = new TableColumn(siblingProjectsTable, SWT.NONE)
    column.setText("Project")
    siblingProjectsTable.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(event : SelectionEvent) {
        // One selected row writes its full path into the combo, which fires the modify listener as
        // well. Several rows show a summary such as "Import 3 projects from /data/kiv" and disable
        // the combo, so validatePage skips the path checks.
        val n = siblingProjectsTable.getSelectionCount()
        if(n == 1) {
          val singleSelection = siblingProjectsTable.getSelection()(0).getText()
          val path : IPath = siblingProjectsPath.append(singleSelection)
          locationField.setText(path.toString())
          locationField.setEnabled(true)
        }
        if(n > 1) {
          locationField.setText("Import " + n + " project" + (if(n != 1) "s" else "") + " from " + siblingProjectsPath)
          locationField.setEnabled(false)
        }
        // With no row selected, the field is the location again and is checked as such.
        if(n == 0) locationField.setEnabled(true)
        setPageComplete(validatePage())
      }
    })

    // The preselected history entry is validated once to set completion; the lines after it clear
    // any resulting message so the description shows.
    setPageComplete(validatePage())
    // Show description on opening
    setErrorMessage(null)
    setMessage(null)
    setControl(composite)
    Dialog.applyDialogFont(composite)
  }

  /**
   * The table is rebuilt only when the parent directory changes. Selecting a row sets the combo
   * text and revalidates with the same parent, so the rows and the selection survive. Example:
   * /data/kiv/foo has the parent /data/kiv.
   */
  def addProjectPath() {
    val path : IPath = getProjectLocationPath()
    if(path == null || path.isEmpty()) {
      return
    }
    val parent : IPath = path.removeLastSegments(1)
    val dir : File = parent.toFile()
    if(dir == null || !dir.exists() || !dir.isDirectory()) {
      return
    }
    if(parent != siblingProjectsPath) {
      siblingProjectsPath = parent
      refreshSiblingProjects(dir)
    }
    addCurrentLocation()
  }

  /**
   * Accepts subdirectories that contain an entry named like the devgraph file and lists them in
   * File ordering, replacing all rows and fitting the column width. If listFiles returns null, the
   * table is left as it was.
   */
  def refreshSiblingProjects(dir : File) {
    val filter = new FileFilter {
      def accept(file : File) : Boolean = {
        if(file.isDirectory()) {
          val devgraphFile = new File(file.getAbsolutePath() + File.separator + ResourceProperties.DEVGRAPH)
          return devgraphFile.exists()
        }
        return false
      }
    }
    val unsorted : Array[File] = dir.listFiles(filter)
    if(unsorted == null) {
      return
    }
    val files : Array[File] = unsorted.sorted
    siblingProjectsTable.removeAll()
    for(file <- files) {
      val item = new TableItem(siblingProjectsTable, SWT.NONE)
      val name = file.getName()
      item.setText(0, name)
    }
    val column = siblingProjectsTable.getColumn(0)
    column.pack()
    Console.debug.println("refresh path: " + dir.getAbsolutePath())
  }

  /**
   * The path is stored and marked recent in Settings on every call, but added to the combo only
   * when absent, so the list holds no duplicates.
   */
  def addCurrentLocation() {
    val path : String = locationField.getText()
    Settings.addProjectLocation(path)
    Settings.touchProjectLocation(path)
    val i = locationField.indexOf(path)
    if(i < 0) {
      locationField.add(path)
    }
    Console.debug.println("add path: " + path)
  }

  def removeCurrentLocation() {
    val path : String = locationField.getText()
    Settings.removeProjectLocation(path)
    // A typed location that is not in the history has no item to remove.
    if(locationField.indexOf(path) >= 0) locationField.remove(path)
    // After a removal, the first history entry becomes the current choice.
    locationField.select(0)
    Console.debug.println("remove path: " + path)
  }

  /**
   * Cancelling the dialog returns null, which clears the field; setting the text fires the modify
   * listener and so revalidates.
   */
  def handleLocationBrowseButtonPressed() {
    val shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell()
    val dialog : DirectoryDialog = new DirectoryDialog(shell)
    dialog.setFilterPath(locationField.getText())
    var selectedPath : String = dialog.open()
    if(selectedPath == null) {
      selectedPath = ""
    }
    locationField.setText(selectedPath)
  }
}
