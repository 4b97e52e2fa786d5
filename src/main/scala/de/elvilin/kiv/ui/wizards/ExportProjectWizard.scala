package de.elvilin.kiv.ui.wizards

import org.eclipse.ui.INewWizard
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.ui.IWorkbench
import org.eclipse.jface.wizard.Wizard
import org.eclipse.core.runtime.IExecutableExtension
import org.eclipse.core.runtime.IConfigurationElement
import org.eclipse.jface.dialogs.MessageDialog
import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IResource
import org.eclipse.core.resources.IFolder
import org.eclipse.core.resources.IFile
import org.eclipse.core.runtime.Path
import org.eclipse.core.runtime.IPath
import java.io.FileOutputStream
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry
import java.nio.charset.StandardCharsets
import java.nio.file.Files

class ExportProjectWizard extends Wizard with INewWizard with IExecutableExtension {
  
  private var page : ExportProjectWizardPage = _
  private var project : IProject = _
  private var configElement: IConfigurationElement = _
  
  /**
   * We will accept the selection in the workbench to see if
   * we can initialize from it.
   * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
   */
  override def init(workbench : IWorkbench, selection : IStructuredSelection) : Unit = {
    // The project of the first selected resource, e.g. of a specification file in the KIV navigator.
    project = selection.getFirstElement().asInstanceOf[IResource].getProject
    // Refreshes the whole tree so that the members listed during export match what is on disk.
    project.refreshLocal(IResource.DEPTH_INFINITE, null)
  }
  
  override def addPages() : Unit = {
    // The page is built from project, so init must have run before pages are added.
    page = new ExportProjectWizardPage(project)
    addPage(page)
  }
  
  override def setInitializationData(config : IConfigurationElement, propertyName : String, data : AnyRef) : Unit = {
    configElement = config;
  }
  
  override def performFinish() : Boolean = {
    val path = page.getPath
    if (path.toFile.exists) {
      val dialog = new MessageDialog(null, "Overwrite Archive?", null, 
          s"""The archive "$path" already exists. Should it be overrwritten?""", 
          MessageDialog.QUESTION, Array("Yes", "No"), 0)
      // Only the Yes button (index 0) goes on to overwrite; any other result keeps the wizard open
      // and leaves the existing file alone.
      if (dialog.open != 0) 
        return false
    }
    
    val fileStream = new FileOutputStream(path.toFile)
    val zipfile = new ZipOutputStream(fileStream, StandardCharsets.UTF_8)

    // Recursively adds the resource to the archive, skipping the .project file and the .settings folder
    def addToZipFile(container : IResource, relative : IPath) : Unit = 
      container match {
        case file: IFile => {
          if  (file.getName != ".project") {
            // Entry names start with the project name and then the folder chain, e.g. project P,
            // file src/A.scala gives "P/src/A.scala".
            zipfile.putNextEntry(new ZipEntry(relative.append(file.getName).toString))
            val contents = Files.readAllBytes(file.getLocation.toFile.toPath)
            zipfile.write(contents)
          }
        }
        case folder: IFolder => {
          if (folder.getName != ".settings")
            folder.members.foreach(addToZipFile(_, relative.append(folder.getName)))
        }
        // The project adds no segment of its own, because the prefix passed in at the first call
        // is already its name.
        case proj: IProject => proj.members.foreach(addToZipFile(_, relative))
      }

    // The zip stream must be closed first so its trailing directory is written before the file
    // stream closes; both are closed when a read or write fails, too.
    try addToZipFile(project, Path.EMPTY.append(project.getName))
    finally {
      zipfile.close
      fileStream.close
    }
    true
  }
}
