/*
 * Project wizard with two pages, a download page followed by an archive import page, where the
 * download page is given the archive page to work with. init stores the workbench and selection
 * that addPages later passes to the archive page, and finishing delegates to the archive page's
 * own finish.
 */
package de.elvilin.kiv.ui.wizards

import org.eclipse.jface.viewers.{IStructuredSelection, StructuredSelection}
import org.eclipse.ui.{IWorkbench}
import org.eclipse.ui.ide.IDE
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages

class DownloadProjectWizard extends KIVProjectWizard {

  setNeedsProgressMonitor(true)
  protected var page:DownloadProjectWizardPage = _
  protected var archivePage:ArchiveWizardPage = _
  private var workbench:IWorkbench = _
  private var selection:IStructuredSelection = _

  /**
   * archivePage must exist first because the download page is built with it. The download page shows
   * first.
   */
  override def addPages():Unit = {
    archivePage = new ArchiveWizardPage(workbench, selection, getFileImportMask())
    page = new DownloadProjectWizardPage(archivePage)
    addPage(page)
    addPage(archivePage)
  }

  /**
   * This null is passed unchanged to ArchiveWizardPage; subclasses may override the method to
   * supply a mask.
   */
  protected def getFileImportMask():Array[String] = null

  override def init(workbench:IWorkbench, selection:IStructuredSelection):Unit = {
    this.workbench = workbench
    this.selection = selection
    // Resources derived from the selection replace it when any exist, so the archive page starts
    // from them.
    var selectedResources = IDE.computeSelectedResources(selection)
    if (!selectedResources.isEmpty) {
      this.selection = new StructuredSelection(selectedResources)
    }
    setWindowTitle(DataTransferMessages.DataTransfer_importTitle)
    setDefaultPageImageDescriptor(IDEWorkbenchPlugin.getIDEImageDescriptor("wizban/importzip_wiz.png"))
    setNeedsProgressMonitor(true)
  }

  /**
   * Imports the downloaded archive, as ArchiveWizard does.
   */
  override def performFinish():Boolean = {
    archivePage.finish()
  }
}
