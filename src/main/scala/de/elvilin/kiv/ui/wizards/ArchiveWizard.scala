/*
 * Import wizard that shows a single archive import page and hands finish and cancel to it. Its
 * dialog settings live in the workbench section named ZipFileImportWizard, which is created on
 * first use, so the page can keep its entries between runs. The workbench calls init before
 * addPages, and the page is built from the workbench and selection that init stored.
 */
package de.elvilin.kiv.ui.wizards

import org.eclipse.jface.dialogs.IDialogSettings
import org.eclipse.jface.viewers.{IStructuredSelection, StructuredSelection}
import org.eclipse.jface.wizard.Wizard
import org.eclipse.ui.{IImportWizard, IWorkbench}
import org.eclipse.ui.ide.IDE
import org.eclipse.ui.internal.WorkbenchPlugin
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin
import org.eclipse.ui.internal.wizards.datatransfer.{DataTransferMessages, WizardArchiveFileResourceImportPage1}

class ArchiveWizard extends Wizard with IImportWizard {

  private var workbench:IWorkbench = _
  private var selection:IStructuredSelection = _
  private var mainPage:WizardArchiveFileResourceImportPage1 = _

  val workbenchSettings:IDialogSettings = WorkbenchPlugin.getDefault.getDialogSettings
  var section:IDialogSettings = workbenchSettings.getSection("ZipFileImportWizard")
  if (section == null) {
    section = workbenchSettings.addNewSection("ZipFileImportWizard")
  }
  setDialogSettings(section)

  override def addPages():Unit = {
    super.addPages()
    // This uses the fields set in init. performCancel and performFinish dereference mainPage, so
    // they rely on this method having run.
    mainPage = new ArchiveWizardPage(workbench, selection, getFileImportMask())
    addPage(mainPage)
  }

  protected def getFileImportMask():Array[String] = null

  def init(workbench:IWorkbench, currentSelection:IStructuredSelection):Unit = {
    this.workbench = workbench
    selection = currentSelection
    var selectedResources = IDE.computeSelectedResources(currentSelection)
    // A selection that maps to workspace resources is replaced by those resources; otherwise the
    // original selection is kept.
    if (!selectedResources.isEmpty) {
      selection = new StructuredSelection(selectedResources)
    }
    setWindowTitle(DataTransferMessages.DataTransfer_importTitle)
    setDefaultPageImageDescriptor(IDEWorkbenchPlugin.getIDEImageDescriptor("wizban/importzip_wiz.png"))
    setNeedsProgressMonitor(true)
  }

  override def performCancel():Boolean = {
    mainPage.cancel()
  }

  def performFinish():Boolean = {
    mainPage.finish()
  }
}
