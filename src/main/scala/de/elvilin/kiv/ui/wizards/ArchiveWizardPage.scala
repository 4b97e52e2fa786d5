/*
 * Imports a zip or tar project archive into a workspace project through the inherited archive
 * import page, then reshapes the result. finish requires exactly one selected entry whose name
 * ends in "devgraph" and runs the inherited import. It then moves the contents of the folder
 * holding that entry up to the project root with repairFolderStructure, and adds the nature,
 * builder and charset with setProjectNature. The page replaces the inherited destination group
 * with a project-name field, and page completion also requires a devgraph among the selected
 * resources.
 */
package de.elvilin.kiv.ui.wizards

import java.util.zip.ZipEntry
import org.eclipse.core.resources._
import org.eclipse.core.runtime.{ CoreException, Path }
import org.eclipse.jface.dialogs.MessageDialog
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.swt.SWT
import org.eclipse.swt.events._
import org.eclipse.swt.layout.{ GridLayout, GridData }
import org.eclipse.swt.widgets.{ Text, Label, Composite }
import org.eclipse.ui.IWorkbench
import org.eclipse.ui.dialogs.FileSystemElement
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin
import org.eclipse.ui.internal.wizards.datatransfer.{ TarEntry, WizardArchiveFileResourceImportPage1, DataTransferMessages }
import de.elvilin.kiv.project.{ Builder, Nature }
import de.elvilin.kiv.ui.Console

/**
 * Constructor.
 *
 * @param workbench
 *          the workbench
 * @param selection
 *          the current selection
 * @param fileImportMask
 *          the file extension masks passed to the import page
 */
class ArchiveWizardPage(
  private[this] val workbench: IWorkbench,
  private[this] val selection: IStructuredSelection,
  private[this] val fileImportMask: Array[String]) extends WizardArchiveFileResourceImportPage1(selection, fileImportMask) {
  /**
   * Stays null until createMyDestinationGroup runs, so setProjectName, setSuggestedProjectName and
   * getResourcePath may only be called after createControl.
   */
  private var containerNameField: Text = _
  setTitle(ArchiveWizardPage.WIZARD_TITLE)

  /**
   * The Finish button was pressed. Try to do the required work now and answer true
   * if successful.
   *
   * @return boolean
   */
  override def finish(): Boolean = {
    if (!ensureSourceIsValid) false
    else {
      saveWidgetValues()
      val resourcesEnum = getSelectedResources.iterator
      val fileSystemObjects = new java.util.ArrayList[AnyRef]
      val devGraphFileOccurrence = new java.util.ArrayList[String]
      while (resourcesEnum.hasNext) {
        // Every selected item is cast to FileSystemElement, so any other type throws
        // ClassCastException here.
        val obj = resourcesEnum.next.asInstanceOf[FileSystemElement].getFileSystemObject
        obj match {
          // Only the name suffix is checked, so "proj/devgraph" and "mydevgraph" both count, while
          // every selected object is imported whatever its name.
          case zipe: ZipEntry if zipe.getName.endsWith("devgraph") => devGraphFileOccurrence.add(zipe.getName)
          case tare: TarEntry if tare.getName.endsWith("devgraph") => devGraphFileOccurrence.add(tare.getName)
          case _ =>
        }
        fileSystemObjects.add(obj)
      }
      if (fileSystemObjects.size() == 0) {
        MessageDialog.openInformation(getContainer.getShell(), DataTransferMessages.DataTransfer_information,
          DataTransferMessages.FileImport_noneSelected)
        return false
      }
      else if (devGraphFileOccurrence.size == 1) {
        val importok = importResources(fileSystemObjects: java.util.List[_])
        if (importok) {
          // For the entry "myproj/devgraph" the parent path is "myproj", so its contents are
          // hoisted to the root; a bare "devgraph" has an empty parent and no restructuring.
          val p = new Path(devGraphFileOccurrence.get(0))
          if (!p.removeLastSegments(1).isEmpty()) repairFolderStructure(p.removeLastSegments(1))
          setProjectNature()
        }
        return importok
      }
      else {
        MessageDialog.openInformation(getContainer.getShell(), DataTransferMessages.DataTransfer_information,
          "The project archive seems to be broken. The project contains " + devGraphFileOccurrence.size() + " devraph(s)")
        return false
      }
    }
  }

  /**
   * Moves the contents of the given subfolder up to the project root, using a
   * temporary folder, and removes everything else except the .project file.
   */
  def repairFolderStructure(subfolderPath: org.eclipse.core.runtime.IPath): Unit = {
    val containerPath = getContainerFullPath()
    // Truncates the container path to its first segment, e.g. "/MyKIVProject/src" becomes
    // "/MyKIVProject".
    val projectPath = containerPath.removeLastSegments(containerPath.segmentCount() - 1)
    val workspace = IDEWorkbenchPlugin.getPluginWorkspace()
    val ip = workspace.getRoot.getProject(projectPath.toString())
    var tmpfoldername = "tmpfolder" + System.currentTimeMillis()
    val subfolder = ip.getFolder(subfolderPath)
    var tmpfolder = ip.getFolder(tmpfoldername)
    // The timestamp suffix is regenerated until no folder of that name exists, so an existing
    // folder is never reused as the temporary one.
    while (tmpfolder.exists()) {
      tmpfoldername = "tmpfolder" + System.currentTimeMillis();
      tmpfolder = ip.getFolder(tmpfoldername)
    }
    tmpfolder.create(IResource.NONE, true, null)
    if (subfolder.exists()) {
      try {
        // First step: move every child of the subfolder into the temporary folder.
        subfolder.members().foreach {
          case folder: IFolder => folder.move(projectPath.append(tmpfoldername).append(folder.getName), true, null)
          case file: IFile => file.move(projectPath.append(tmpfoldername).append(file.getName), true, null)
          case _ =>
        }
        // Second step: delete every root folder except the temporary one (this removes the emptied
        // subfolder too) and every root file except .project.
        ip.members().foreach {
          case folder: IFolder => if (folder.getName != tmpfoldername) folder.delete(true, false, null)
          case file: IFile => if (file.getName != ".project") file.delete(true, false, null)
          case _ =>
        }
        tmpfolder.members().foreach {
          case folder: IFolder => folder.move(projectPath.append(folder.getName), true, false, null)
          // A .project carried inside the archive is not moved back; it is deleted with the
          // temporary folder below, so the workspace's own .project is kept.
          case file: IFile => if (file.getName != ".project") file.move(projectPath.append(file.getName), true, null)
          case _ =>
        }
        tmpfolder.delete(true, false, null)
        // Every direct subfolder of specs that has no member named proofs gets an empty proofs
        // folder; a missing specs folder throws and lands in the catch below.
        val specsdir = ip.getFolder("specs")
        specsdir.members().foreach {
          case folder: IFolder => {
            if (folder.members().forall(m => m.getName != "proofs")) {
              folder.getFolder("proofs").create(true, true, null)
            }
          }
          case _ =>
        }
      }
      catch {
        // A failure is only printed to the console's error stream, and moves or deletes already
        // done are not undone.
        case e1: Throwable => Console.error.println(e1.toString())
      }
    }
    else Console.error.println("no subfolder")
  }

  def setProjectNature(): Unit = {
    val containerPath = getContainerFullPath()
    val projectPath = containerPath.removeLastSegments(containerPath.segmentCount() - 1)
    val workspace = IDEWorkbenchPlugin.getPluginWorkspace()
    // Resolves the project the same way as repairFolderStructure, from the first segment of the
    // container path.
    val ip = workspace.getRoot.getProject(projectPath.toString())

    //initialize nature
    try {
      initializeNature(ip)
      ip.setDefaultCharset("UTF-8", null)
    }
    catch {
      case e: CoreException => {
        e.printStackTrace();
      }
    }
  }

  /* (non-Javadoc)
   * Method declared on IDialogPage.
   */
  override def createControl(parent: Composite): Unit = {

    initializeDialogUnits(parent)

    val composite = new Composite(parent, SWT.NULL)
    composite.setLayout(new GridLayout());
    composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL));
    composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT))
    composite.setFont(parent.getFont())

    // The destination group must be built before the setText call below, because that is where
    // containerNameField is created.
    createSourceGroup(composite)
    createMyDestinationGroup(composite)
    containerNameField.setText(ArchiveWizardPage.STANDARD_PROJECT_NAME)
    createOptionsGroup(composite)

    restoreWidgetValues()
    updateWidgetEnablements()
    setErrorMessage(null) // should not initially have error message
    setControl(composite)

    // After setup, each edit of the source path overwrites the project name with a suggestion,
    // replacing anything typed there earlier.
    sourceNameField.addModifyListener(new ModifyListener() {
      override def modifyText(e: ModifyEvent): Unit = setSuggestedProjectName(sourceNameField.getText())
    })
  }

  /**
   * E.g. "/home/x/my.proj.zip" loses its extension to "/home/x/my.proj", whose last segment
   * "my.proj" becomes "myproj"; a null last segment leaves the field unchanged.
   */
  def setSuggestedProjectName(zipPath: String): Unit = {
    val path = new Path(zipPath)
    val segment = path.removeFileExtension().lastSegment()
    if (segment != null) containerNameField.setText(segment.replace(".", ""))
  }

  /**
   * The import destination comes from the project-name field instead of the inherited container
   * field.
   */
  override protected def getResourcePath(): org.eclipse.core.runtime.IPath = {
    getPathFromText(containerNameField)
  }

  /**
   * Create the group for creating the container specification
   *
   * @param parent org.eclipse.swt.widgets.Composite
   */
  protected def createMyDestinationGroup(parent: Composite): Unit = {
    val containerGroup = new Composite(parent, SWT.NONE);
    val layout = new GridLayout()
    layout.numColumns = 1
    containerGroup.setLayout(layout)
    containerGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL))
    containerGroup.setFont(parent.getFont())

    // container label
    val resourcesLabel = new Label(containerGroup, SWT.NONE)
    resourcesLabel.setText(ArchiveWizardPage.DESTINATION_FIELD_TITLE);
    resourcesLabel.setFont(parent.getFont())

    containerNameField = new Text(containerGroup, SWT.SINGLE | SWT.BORDER)
    // Registers the page itself as the modify listener, so each edit reaches the page's inherited
    // event handling.
    containerNameField.addListener(SWT.Modify, this)
    val data = new GridData(GridData.FILL_HORIZONTAL)
    data.widthHint = ArchiveWizardPage.SIZING_TEXT_FIELD_WIDTH
    containerNameField.setLayoutData(data)
    containerNameField.setFont(parent.getFont())
  }

  /**
   * Appends the nature id if it is absent, and a builder command if no command uses the builder
   * id, each by copying into an array one element longer. The description is written back in every
   * case.
   */
  private def initializeNature(project: org.eclipse.core.resources.IProject): Unit = {
    val description = project.getDescription()
    if (!project.hasNature(Nature.NATURE_ID)) {
      val ids = description.getNatureIds()
      val newIds = Array.ofDim[String](ids.length + 1)
      System.arraycopy(ids, 0, newIds, 0, ids.length)
      newIds(ids.length) = Nature.NATURE_ID
      description.setNatureIds(newIds)
    }
    var hasBuilder = false;
    val cmds = description.getBuildSpec()
    for (j <- 0 until cmds.length if cmds(j).getBuilderName == Builder.BUILDER_ID)
      hasBuilder = true
    if (!hasBuilder) {
      val cmd = description.newCommand()
      cmd.setBuilderName(Builder.BUILDER_ID)
      val newCmds = Array.ofDim[ICommand](cmds.length + 1)
      System.arraycopy(cmds, 0, newCmds, 0, cmds.length)
      newCmds(cmds.length) = cmd
      description.setBuildSpec(newCmds)
    }
    project.setDescription(description, null)
  }

  /**
   * Only a null container path fails, reported through setMessage rather than as an error.
   */
  protected def validateDestination(): Boolean = {
    val containerPath = getContainerFullPath();

    if (containerPath == null) {
      setMessage(ArchiveWizardPage.EMPTY_FOLDER_MESSAGE);
      return false;
    }

    return true;
  }

  /**
   * exists stops at the first element whose string form equals "File(devgraph)" and clears the
   * error message for each element it inspects. An empty selection or no match sets the
   * devgraph-missing error and returns false.
   */
  private def containsDevgraph(): Boolean = {
    import scala.collection.JavaConversions._
    val found = getSelectedResources().exists { (obj: Any) =>
      {
        setErrorMessage(null)
        obj.toString() == "File(devgraph)"
      }
    }
    if (found) true
    else {
      setErrorMessage(ArchiveWizardPage.DEVGRAPH_MISSING_MESSAGE)
      false
    }
  }

  /**
   * Sets the archive path as the source, then moves focus to the resource selection tree.
   */
  def setPath(path: String): Unit = {
    setSourceName(path)
    selectionGroup.setFocus()
  }

  def setProjectName(name: String): Unit = containerNameField.setText(name)

  override protected def determinePageCompletion(): Boolean = {
    // The checks short-circuit, so a later check, and the message it would set, is skipped once an
    // earlier one fails.
    val complete = validateSourceGroup() && containsDevgraph() && validateDestination() && validateOptionsGroup();
    if (complete) setErrorMessage(null);
    return complete;
  }

  /**
   * Completion is recomputed on every call instead of being cached.
   */
  override protected def isPageComplete(): Boolean = determinePageCompletion()
}

/**
 * Fixed texts, the default project name and the width hint used by the page.
 */
object ArchiveWizardPage {
  private val EMPTY_FOLDER_MESSAGE = "There are no resources currently selected for import.";
  private val DEVGRAPH_MISSING_MESSAGE = "Devgraph missing, or not selected";
  private val STANDARD_PROJECT_NAME = "MyKIVProject"
  private val WIZARD_TITLE = "Import a KIV project archive"
  private val DESTINATION_FIELD_TITLE = "Specify projectname (new project will be created if project does not exist):"
  private val SIZING_TEXT_FIELD_WIDTH = 250
}
