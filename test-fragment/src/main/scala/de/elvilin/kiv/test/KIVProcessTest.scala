package de.elvilin.kiv.test

import java.io.{ByteArrayOutputStream, File}
import java.net.InetAddress
import java.nio.file.{Files, Paths}
import java.rmi.registry.LocateRegistry
import java.rmi.server.UnicastRemoteObject
import scala.util.Try
import de.elvilin.kiv.{KIVConverter, KIVPlugin, KIVSystem, Settings}
import de.elvilin.kiv.resources.{Import, ResourceLookup}
import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.ui.handlers.LemmabaseConversionHandler
import de.elvilin.kiv.ui.wizards.ImportProjectWizardPage
import kiv.communication.{SystemStateEvent, TextEvent, WaitableCommand, WriteStatusEvent}
import kiv.editor.{EditorServer, EditorServerConfig, KivCallback}
import kiv.expr.{Funtype, Op, Sort}
import org.eclipse.core.resources.{IProject, IResource, ResourcesPlugin}
import org.eclipse.core.runtime.{NullProgressMonitor, Path}
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.jface.text.ITextSelection
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.jface.wizard.WizardDialog
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Display, Event, Shell}
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.commands.ICommandService
import org.eclipse.ui.handlers.IHandlerService
import org.eclipse.ui.ide.FileStoreEditorInput
import org.eclipse.ui.navigator.CommonNavigator
import Projects.console

/** Starting KIV (the stand-in) and the calls between KIV and the editor, as KIV and the user make them. */
class KIVProcessTest {
  // Preferences are set on the UI thread, as the preference page sets them: the editors listen to them.
  private val store = KIVPlugin.getDefault.getPreferenceStore
  private def set(key: String, value: Boolean): Unit = Runner.ui(store.setValue(key, value))
  private def set(key: String, value: String): Unit = Runner.ui(store.setValue(key, value))
  private def reset(keys: String*): Unit = Runner.ui(keys.foreach(store.setToDefault))

  /** Work on in a separate process: the stand-in's output reaches the console, its updateDevgraph the project model. */
  def testWorkOnSeparateProcess(): Unit = {
    val p = project("kivproc-fork")
    set(Settings.FORK, true); set(Settings.EXPERT, false); set(Settings.CONSOLE_DEBUG, true)
    p.projectModel.devgraph = new kiv.project.Devgraph(new File("."), 22, Nil, Nil)
    try {
      run("de.elvilin.kiv.ui.commands.workon", p)
      until("the devgraph KIV selected reaches the model")(p.projectModel.devgraph.nonEmpty)
      until("KIV's output on the console")(console.contains("KIV: selected project " + p.getLocation.toOSString))
      assert(console.contains("KIVHOME=" + Settings.kivHome))
    } finally { Option(KIVSystem.process).foreach(_.destroy()); reset(Settings.CONSOLE_DEBUG) }
  }

  /** Work on in KIV's thread, in expert mode: KIV selects the project, not "-expert", and runs in expert mode;
    * with nothing selected, Work on does nothing. */
  def testWorkOnThreadExpert(): Unit = {
    val p = project("kivproc-thread")
    set(Settings.FORK, false); set(Settings.EXPERT, true)
    try {
      Runner.ui { ResourceLookup.activePage.showView("de.elvilin.kiv.ui.navigator.view").asInstanceOf[CommonNavigator]
        .selectReveal(StructuredSelection.EMPTY); handlers.executeCommand("de.elvilin.kiv.ui.commands.workon", null) }
      run("de.elvilin.kiv.ui.commands.workon", p)
      until("KIV selects the project")(kiv.kivstate.Cosi.project.exists(_.projectdir == p.getLocation.toFile))
      assert(jkiv.GlobalProperties.expert && KIVSystem.running)
    } finally reset(Settings.FORK, Settings.EXPERT)
  }

  /** KIV's openTheorem selects the theorem's name; gotoDefinition selects the axiom that defines the operation. */
  def testOpenTheoremAndGotoDefinition(): Unit = {
    val p = project("kivproc-goto")
    val seq = p.getFile("specs/count/sequents.utf8")
    server.openTheorem(seq.getLocation.toOSString, "count-len")
    until("the theorem's name is selected")(selected == Some("count-len"))
    server.gotoDefinition(seq.getLocation.toOSString, Op(Symbol("len"), Funtype(List(Sort(Symbol("list"))), Sort(Symbol("nat"))), 0))
    until("the defining axiom is selected")(selected == Some("len-nil"))
  }

  /** openTheorem also finds a name whose colon ends the editor's text, as while the last theorem is being written. */
  def testOpenTheoremAtEndOfText(): Unit = {
    val seq = project("kivproc-end").getFile("specs/count/sequents.utf8").getLocation.toOSString
    server.openTheorem(seq, "len-some")
    until("the theorem's name is selected")(selected == Some("len-some"))
    Runner.ui { val editor = ResourceLookup.activeTextEditor(); val doc = editor.getDocumentProvider.getDocument(editor.getEditorInput)
      doc.replace(doc.get.indexOf("len-some:") + 9, doc.getLength - doc.get.indexOf("len-some:") - 9, ""); editor.selectAndReveal(0, 0) }
    server.openTheorem(seq, "len-some")
    until("the theorem's name is selected at the end")(selected == Some("len-some"))
  }

  /** KIV's openEditor on a file outside the workspace offers the Import wizard at the project above specs, then opens the file. */
  def testOpenEditorOutsideWorkspace(): Unit = {
    val dir = copy("kivproc-outside", "22")
    val file = dir.resolve("specs/nat/specification.utf8").toFile
    server.openEditor(file.getPath)
    press(await("the question")(shell(_.getText == "Import Project?")), "Yes")
    val wizard = await("the Import wizard")(shell(_.getData.isInstanceOf[WizardDialog]))
    assert(Runner.ui(wizard.getData.asInstanceOf[WizardDialog].getCurrentPage.asInstanceOf[ImportProjectWizardPage].locationField.getText) == dir.toString)
    Runner.ui(wizard.close())
    until("the file opens")(Runner.ui(Option(ResourceLookup.activePage.getActiveEditor)).map(_.getEditorInput) match {
      case Some(input: FileStoreEditorInput) => new File(input.getURI) == file
      case _ => false
    })
  }

  /** A saved specification reaches the callback KIV registered. */
  def testSavedSpecificationReachesCallback(): Unit = {
    val p = project("kivproc-save")
    val spec = p.getFile("specs/nat/specification.utf8")
    @volatile var changed: List[String] = Nil
    val callback = new UnicastRemoteObject with KivCallback { def fileChange(files: List[String]): Unit = changed ++= files }
    server.registerCallback(callback)
    try {
      spec.setContents(spec.getContents, IResource.NONE, null)
      until("the callback hears of the file")(changed == List(spec.getLocation.toFile.getAbsolutePath))
    } finally { server.unregisterCallback(callback); UnicastRemoteObject.unexportObject(callback, true) }
  }

  /** KIV's events through the dialog the plug-in registered: system state and status are taken, others refused. */
  def testKIVDialog(): Unit = {
    val dialog = kiv.gui.dialogFactory.getDialog
    dialog.jkiv_send_scala(SystemStateEvent("proving"))
    dialog.jkiv_send_scala(WriteStatusEvent("saved"))
    assert(Try(dialog.jkiv_send_scala(TextEvent("text"))).isFailure)
    assert(Try(dialog.jkiv_read_command()).isFailure && Try(dialog.jkiv_wait_for_command[WaitableCommand]()).isFailure)
  }

  /** Convert KIV 6 project is offered for an old devgraph; afterwards the devgraph is current and it is no longer old. */
  def testConvertV6Project(): Unit = {
    val p = project("kivproc-v6", "21")
    val command = PlatformUI.getWorkbench.getService(classOf[ICommandService]).getCommand("de.elvilin.kiv.ui.commands.convertV6")
    Runner.ui(select(p))
    until("the command is enabled")(Runner.ui(command.isEnabled))
    run("de.elvilin.kiv.ui.commands.convertV6", p)
    until("the project counts as current")(!KIVConverter.isV6Project(p))
    assert(Files.readAllLines(p.getLocation.append("devgraph").toFile.toPath).get(2) == "22")
  }

  /** Convert lemma base hands KIV's converter the project's folder. */
  def testConvertLemmabase(): Unit = {
    val p = project("kivproc-lemmas")
    val out = new ByteArrayOutputStream
    Console.withOut(out)(new LemmabaseConversionHandler().convert(new NullProgressMonitor, p))
    assert(out.toString.contains("converted lemma bases of project " + p.getLocation.toOSString + "/"), out)
  }

  /** Edit projects file opens KIVHOME/projects/projects, for the plug-in's library and for another path. */
  def testEditProjectsFile(): Unit = {
    val other = Files.createDirectories(Files.createTempDirectory(Paths.get("target").toAbsolutePath, "kivhome").resolve("projects"))
    Files.write(other.resolve("projects"), "basic basic\n".getBytes)
    try for ((setting, home) <- List(Settings.KIVHOME_DEFAULT -> ResourceLookup.pluginPath(KIVSystem.LIBRARY_PLUGIN_ID).toFile,
      other.getParent.toString -> other.getParent.toFile)) {
      set(Settings.KIVHOME, setting)
      Runner.ui(handlers.executeCommand("de.elvilin.kiv.ui.commands.editProjects", null))
      val input = Runner.ui(ResourceLookup.activePage.getActiveEditor.getEditorInput).asInstanceOf[FileStoreEditorInput]
      assert(new File(input.getURI).getCanonicalFile == new File(home, "projects/projects").getCanonicalFile, input.getURI)
    } finally reset(Settings.KIVHOME)
  }

  /** Renew prints the selected file's path on the console. */
  def testRenew(): Unit = {
    val file = project("kivproc-renew").getFile("specs/count/sequents.utf8")
    run("de.elvilin.kiv.kiveditor.commands.renew", file)
    until("the path on the console")(console.contains("Pass this Path to KIV: " + file.getLocation))
  }

  private def handlers = PlatformUI.getWorkbench.getService(classOf[IHandlerService])

  /** The editor server, looked up as KIV looks it up. */
  private def server = LocateRegistry.getRegistry(InetAddress.getLoopbackAddress.getHostAddress, EditorServerConfig.RMI_REGISTRY_PORT)
    .lookup(EditorServerConfig.RMI_NAME).asInstanceOf[EditorServer]

  /** A copy of the example project in a new folder name, with the devgraph version given. */
  private def copy(name: String, version: String) = Projects.copy(name, l => if (l == "22") version else l).toPath

  /** The copy imported as a KIV project, once its devgraph is loaded and it is built. */
  private def project(name: String, version: String = "22"): IProject = {
    val imported = new Import(name, null, new Path(copy(name, version).toString), null)
    imported.createProject()
    val p = imported.project()
    Job.getJobManager.find(null).filter(_.getName == "touch" + p.devgraphFile.getFullPath).foreach(_.join()) // the devgraph watch loads it
    Job.getJobManager.join(ResourcesPlugin.FAMILY_AUTO_BUILD, null)
    assert(p.projectModel.devgraph.nonEmpty)
    p
  }

  private def select(r: IResource): Unit = ResourceLookup.activePage.showView("de.elvilin.kiv.ui.navigator.view")
    .asInstanceOf[CommonNavigator].selectReveal(new StructuredSelection(r))

  /** Runs the command on r, selected in the KIV Projects view. */
  private def run(command: String, r: IResource): Unit = Runner.ui { select(r); handlers.executeCommand(command, null) }

  private def selected: Option[String] = Runner.ui(Option(ResourceLookup.activeTextEditor()).map(
    _.getSelectionProvider.getSelection.asInstanceOf[ITextSelection].getText))

  private def shell(p: Shell => Boolean): Option[Shell] = Runner.ui(Display.getDefault.getShells.find(s => s.isVisible && p(s)))

  /** Presses the button labelled text in the dialog shell s. */
  private def press(s: Shell, text: String): Unit = Runner.ui {
    Projects.controls(s).collectFirst { case b: Button if b.getText == text => b }.get.notifyListeners(SWT.Selection, new Event)
  }

  /** Waits up to 30 s for f to give a value. */
  private def await[T](what: String)(f: => Option[T]): T = {
    val end = System.currentTimeMillis + 30000
    var r = f
    while (r.isEmpty && System.currentTimeMillis < end) { Thread.sleep(100); r = f }
    r.getOrElse(throw new AssertionError("no " + what))
  }

  private def until(what: String)(cond: => Boolean): Unit = await(what)(Some(()).filter(_ => cond))
}
