/*
 * Runs the KIV new, import, export, archive and download wizards as the workbench creates them,
 * fills in their widgets, calls performFinish and then checks the resulting workspace projects.
 * Every wizard goes through the helper wizard, which looks the id up in the new, import and export
 * registries. It builds a WizardDialog so the pages get controls, runs the test body on the UI
 * thread and closes the dialog afterwards. Checks on projects run after that block returns, and
 * isKIV is the shared test for an open, UTF-8 project with the KIV nature and builder.
 */
package de.elvilin.kiv.test

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipFile
import scala.collection.JavaConverters._
import com.sun.net.httpserver.HttpServer
import de.elvilin.kiv.{KIVPlugin, Settings}
import de.elvilin.kiv.project.{Builder, Nature}
import de.elvilin.kiv.ui.wizards._
import org.eclipse.core.resources.{IProject, ResourcesPlugin}
import org.eclipse.core.runtime.NullProgressMonitor
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.jface.wizard.WizardDialog
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Combo, Display, Event, Text}
import org.eclipse.ui.{IWorkbenchWizard, PlatformUI}
import Projects._

class WizardsTest {
  private val workbench = PlatformUI.getWorkbench
  private def project(name: String) = ResourcesPlugin.getWorkspace.getRoot.getProject(name)
  /**
   * isOpen is tested first, so a missing or closed project stops the check before hasNature and
   * getDescription, which need an open project.
   */
  private def isKIV(p: IProject) = p.isOpen && p.hasNature(Nature.NATURE_ID) && p.getDefaultCharset == "UTF-8" &&
    p.getDescription.getBuildSpec.exists(_.getBuilderName == Builder.BUILDER_ID)

  /** Creates the wizard of this id as the workbench does, with its dialog and pages, and runs f on it on the UI thread. */
  private def wizard[W <: IWorkbenchWizard, T](id: String, selection: AnyRef = null, path: String = null)(f: W => T): T = Runner.ui {
    val registries = List(workbench.getNewWizardRegistry, workbench.getImportWizardRegistry, workbench.getExportWizardRegistry)
    // The first registry that knows the id is used; an unknown id leaves find empty, and get then
    // throws and fails the test.
    val w = registries.map(_.findWizard(id)).find(_ != null).get.createWizard.asInstanceOf[W]
    // A null selection becomes the empty selection, so init never receives null.
    w.init(workbench, if (selection == null) StructuredSelection.EMPTY else new StructuredSelection(selection))
    w match { case i: ImportProjectWizard if path != null => i.setPath(path) case _ => } // before its pages, as KIVEditorServer does
    val dialog = new WizardDialog(workbench.getActiveWorkbenchWindow.getShell, w)
    // create builds the shell and the page controls that the test bodies read. The dialog is never
    // opened, so no modal loop blocks the UI thread.
    dialog.create()
    // The dialog is closed even when f fails an assertion, so no wizard shell is left open for the
    // next test.
    try f(w) finally dialog.close()
  }

  def testNewProject(): Unit = {
    Runner.ui(workbench.showPerspective("de.elvilin.kiv.ui.perspective", workbench.getActiveWorkbenchWindow))
    wizard[NewProjectWizard, Unit]("de.elvilin.kiv.ui.wizards.newProject") { w =>
      // The first Text control on the first page is used as the name field, which makes the
      // project "created" checked below.
      controls(w.getPages()(0).getControl).collectFirst { case t: Text => t }.get.setText("created")
      assert(w.performFinish())
    }
    assert(isKIV(project("created")))
  }

  /** With a path, as KIVEditorServer.openEditor opens it; the location goes into the history, and the next wizard starts there.
    * There the projects beside it are offered: with none selected the location counts again; of the two selected, the one
    * that exists already is reported and the other imported. A typed location leaves the history without an item. */
  def testImportProject(): Unit = {
    val dir = copy("existing").getPath
    wizard[ImportProjectWizard, Unit](KIVPlugin.IMPORT_WIZARD_ID, path = dir) { w => assert(w.performFinish()) }
    // The project's location must equal dir, so the project is created on the copied folder where
    // it lies.
    assert(isKIV(project("existing")) && project("existing").getLocation.toOSString == dir)
    assert(Settings.projectLocations.contains(dir), Settings.projectLocations.toList)
    copy("sibling", parent = new File(dir).getParentFile.toPath)
    wizard[ImportProjectWizard, Unit](KIVPlugin.IMPORT_WIZARD_ID) { w =>
      val page = w.getPages()(0).asInstanceOf[ImportProjectWizardPage]
      // This wizard gets no path, so the field can hold dir only if the first import recorded it
      // in the history.
      assert(page.locationField.getText == dir, page.locationField.getText)
      // Changing an SWT selection from code fires no event, so each change is followed by a
      // synthetic Selection event for the page's listener.
      def select(all: Boolean) = { if (all) page.siblingProjectsTable.selectAll() else page.siblingProjectsTable.deselectAll()
        page.siblingProjectsTable.notifyListeners(SWT.Selection, new Event) }
      select(true); select(false)
      assert(page.locationField.isEnabled && !page.isPageComplete, page.locationField.getText)
      select(true)
      // Both existing and sibling are selected, and Finish must still report success although one
      // of them is already in the workspace.
      assert(page.getProjects.length == 2 && w.performFinish())
    }
    assert(isKIV(project("sibling")))
    // The clash with the existing project shows up as console text, not as a failed performFinish.
    waitFor(console.contains("Could not import " + dir))
    wizard[ImportProjectWizard, Unit](KIVPlugin.IMPORT_WIZARD_ID) { w =>
      val field = w.getPages()(0).asInstanceOf[ImportProjectWizardPage].locationField
      field.setText("/typed/location")
      // The history's delete button is found by its tooltip; pressing it must replace the typed
      // text.
      controls(field.getParent).collectFirst { case b: Button if b.getToolTipText == "Delete current project location from history." => b }
        .get.notifyListeners(SWT.Selection, new Event)
      assert(field.getText != "/typed/location")
    }
  }

  /** Exports a project, from one of its files as the navigator selects it, and imports the zip (with a resource selected). */
  def testExportAndArchive(): Unit = {
    val p = imported("exported")
    val zip = Files.createTempDirectory("kiv").resolve("exported.zip")
    // The selection is a file inside the project, not the project itself.
    wizard[ExportProjectWizard, Unit]("de.elvilin.kiv.ui.wizards.exportProject", p.getFile("specs/nat/specification.utf8")) { w =>
      controls(w.getPages()(0).getControl).collectFirst { case c: Combo => c }.get.setText(zip.toString)
      assert(w.performFinish())
    }
    val entries = new ZipFile(zip.toFile).entries.asScala.map(_.getName).toSet
    // Entries carry the project name as their first path segment, and no entry may contain
    // .project.
    assert(entries.contains("exported/specs/nat/specification.utf8") && !entries.exists(_.contains(".project")), entries)
    wizard[ArchiveWizard, Unit]("de.elvilin.kiv.ui.wizards.importArchive", p) { w =>
      val page = w.getPages()(0).asInstanceOf[ArchiveWizardPage]
      page.setPath(zip.toString)
      page.setProjectName("unpacked")
      assert(w.performFinish())
    }
    val unpacked = project("unpacked")
    assert(isKIV(unpacked) && unpacked.getFile("devgraph").exists && unpacked.getFolder("specs/nat/proofs").exists)
  }

  /** Downloads from a list on a server on this machine and imports the archive on Finish. */
  def testDownload(): Unit = {
    // Port 0 lets the system pick a free port, which url then reads back.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:" + server.getAddress.getPort
    val zipBytes = Files.readAllBytes(zip("fetched").toPath)
    // Requests for /list.txt get one "name#url" line after two seconds, and every other path gets
    // the zip's bytes.
    server.createContext("/", x => {
      val list = x.getRequestURI.getPath == "/list.txt"
      if (list) Thread.sleep(2000) // a slow server
      val body = if (list) ("Fetched#" + url + "/fetched.zip\n").getBytes else zipBytes
      // The fixed length sent in the header must match the body that is written; close ends the
      // exchange.
      x.sendResponseHeaders(200, body.length); x.getResponseBody.write(body); x.close()
    })
    server.start()
    try wizard[DownloadProjectWizard, Unit]("de.elvilin.kiv.ui.wizards.downloadProject") { w =>
      val page = w.getPages()(0).asInstanceOf[DownloadProjectWizardPage]
      page.updateText.setText(url + "/list.txt")
      page.updateButton.notifyListeners(SWT.Selection, new Event)
      val start = System.currentTimeMillis
      // readAndDispatch returns false once no events are waiting. Finishing within a second shows
      // that the two-second list request did not block the UI thread.
      while (Display.getCurrent.readAndDispatch()) {}
      assert(System.currentTimeMillis - start < 1000, "the workbench waited for the server")
      // Polls for up to 30 seconds, dispatching events so the list can be filled, and sleeps 10 ms
      // whenever the queue is idle.
      while (page.list.getItemCount == 0 && System.currentTimeMillis - start < 30000) if (!Display.getCurrent.readAndDispatch()) Thread.sleep(10)
      // The "name#url" line appears in the list as "name - url".
      assert(page.list.getItems.toList == List("Fetched - " + url + "/fetched.zip"), page.list.getItems.toList)
      // Runs a download of the same zip straight away with a null progress monitor, into a fresh
      // temporary file.
      new DownloadThread(url + "/fetched.zip", Files.createTempDirectory("kiv").resolve("f.zip").toString).run(new NullProgressMonitor)
      page.list.select(0)
      page.list.notifyListeners(SWT.Selection, new Event)
      assert(w.performFinish())
    } finally server.stop(0)
    // The project name comes from the part of the list line before the #.
    assert(isKIV(project("Fetched")) && project("Fetched").getFile("specs/count/sequents.utf8").exists)
  }
}
