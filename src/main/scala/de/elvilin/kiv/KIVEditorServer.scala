/*
 * Runs an RMI server that an external KIV process calls to open files and theorems in Eclipse,
 * reload development graphs and jump to definitions. The server registers itself under RMI_NAME in
 * a registry whose sockets listen only on loopback. It keeps a list of KIV callbacks and reports
 * content changes to specification and sequent files to them through a workspace listener. Each
 * remote request is posted to the SWT display thread with asyncExec, so the RMI thread returns at
 * once. A successful bind must come before unbind.
 */
package de.elvilin.kiv

import java.rmi.{RemoteException, NotBoundException, AlreadyBoundException, Remote}
import java.rmi.registry.{LocateRegistry, Registry}
import java.rmi.server.{RMIServerSocketFactory, UnicastRemoteObject}
import org.eclipse.core.resources._
import org.eclipse.core.runtime._
import org.eclipse.jface.wizard.WizardDialog
import org.eclipse.swt.widgets.Display
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.editors.text.IEncodingSupport
import org.eclipse.ui.ide.IDE
import org.eclipse.ui.part.FileEditorInput
import org.eclipse.ui.texteditor.ITextEditor
import java.net.{InetAddress, ServerSocket}
import de.elvilin.kiv.ui.{MessageWindow, Console}
import de.elvilin.kiv.ui.editors.FileEditor
import de.elvilin.kiv.ui.wizards.ImportProjectWizard
import de.elvilin.kiv.resources.{ResourceLookup, ResourceProperties}
import kiv.editor.{EditorServerConfig, EditorServer, KivCallback}
import java.rmi.server.RMISocketFactory
import java.rmi.server.RMIClientSocketFactory
import kiv.expr.Op
import de.elvilin.kiv.project.Definition

/**
 * Acts as its own server socket factory and pairs it with the default client socket factory, so
 * only the listening side is limited to loopback.
 */
object LocalhostRMIRegistry extends RMIServerSocketFactory {

  val clientSocketFactory : RMIClientSocketFactory = RMISocketFactory.getDefaultSocketFactory()
  val serverSocketFactory : RMIServerSocketFactory = this

  def createLocalhostRegistry(port: Int) : Registry = LocateRegistry.createRegistry(port, clientSocketFactory, serverSocketFactory)

  /**
   * The registry's server sockets listen only on the loopback address, so no other host reaches
   * them, and a backlog of 0 lets ServerSocket pick its default queue length.
   */
  override def createServerSocket(port: Int) : ServerSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress)
}

import LocalhostRMIRegistry._

/**
 * The singleton is exported as a remote object when it is first initialised, and its body
 * registers the workspace listener at that same moment.
 */
object KIVEditorServer extends UnicastRemoteObject with EditorServer with Remote {

  import ResourceProperties._
  import ResourceLookup._

  /**
   * Set only after a successful registry.bind and cleared by unbind, so toggle can choose between
   * the two; it is not synchronized.
   */
  private var bound : Boolean = false

  /**
   * Writers replace this immutable list under synchronized so no update is lost, and volatile lets
   * callback read the latest list without a lock.
   */
  @volatile private var kivCallbacks: List[KivCallback] = List()

  /**
   * Lazy, so the registry port is opened on the first bind or unbind rather than when the object
   * is created.
   */
  private lazy val registry: Registry = createLocalhostRegistry(EditorServerConfig.RMI_REGISTRY_PORT)

  def bind() {
    try {
      import EditorServerConfig._
      assert(!bound)
      registry.bind(RMI_NAME, this)
      bound = true
    } catch {
      // A failed bind is swallowed and bound stays false, so a later toggle tries bind again.
      case _: RemoteException =>
      case _: AlreadyBoundException =>
    }
  }

  def unbind() {
    import EditorServerConfig._
    // Calling unbind without a prior successful bind fails the assertion; an exception from
    // registry.unbind leaves bound true.
    assert(bound)
    registry.unbind(RMI_NAME)
    bound = false
  }

  def toggle() = if (bound) unbind() else bind()

  /**
   * Refreshes every workspace project whose location is a prefix of path. For example, a project
   * at /ws/proj is refreshed for /ws/proj/specs/a/file, and so is each nested project that also
   * contains that path.
   */
  private def refreshPath(path: IPath) {
    val root = ResourcesPlugin.getWorkspace.getRoot
    Console.debug.println("trying to refresh path " + path.toOSString )
    for (project <- root.getProjects) {
      val loc = project.projectLocation
      if (loc.isPrefixOf(path)) {
        project.refreshLocal(IResource.DEPTH_INFINITE, null)
        Console.debug.println("  refreshing project \"" + project.getName + "\"")
      }
    }
  }

  def registerCallback(callback: KivCallback) {
    // Prepends, so callbacks are invoked newest first, and registering one twice makes it run
    // twice.
    synchronized { kivCallbacks ::= callback }
  }

  def unregisterCallback(callback: KivCallback) {
    // Removes every entry equal to callback, including duplicates.
    synchronized { kivCallbacks = kivCallbacks filterNot (_ == callback) }
  }

  /**
   * Iterates the list as read once, so concurrent registrations don't affect a run in progress.
   * RemoteException and NotBoundException from one callback are dropped so the rest still run, and
   * that callback stays registered.
   */
  def callback(f: KivCallback => Unit) {
    for (callback <- kivCallbacks)
      try {
        f(callback)
      }
      catch {
        case _:RemoteException | _:NotBoundException =>
      }
  }

  def openTheorem(file: String, name: String): Unit = {
    PlatformUI.getWorkbench.getDisplay.asyncExec(new Runnable {
      def run() {
        val workspace = activeWorkspace
        if(workspace != null) {
	        val workspaceRoot = workspace.getRoot

          val path = new Path(file)
          // Only the first workspace file mapped to this absolute location is used when linked
          // resources map it several times.
          val files = workspaceRoot.findFilesForLocationURI(path.toFile.toURI)
          if (!files.isEmpty) {
	          val fileToOpen = files(0)

            if(fileToOpen != null && fileToOpen.exists) {
              val desc = PlatformUI.getWorkbench.getEditorRegistry.getDefaultEditor(fileToOpen.getName())
              val editor = activePage.openEditor(new FileEditorInput(fileToOpen), desc.getId()).asInstanceOf[ITextEditor]
              val fileModel = fileToOpen.fileModel

              if(fileModel != null) {
	              val tokens = fileModel.findTokens(name)
                val editorContent = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get()
                // Picks the first token whose text is followed by a colon. For name "lem" and a
                // token at position 10 with length 3, the check needs 14 <= length and
                // substring(10, 14) == "lem:". The bound check keeps substring from throwing at
                // the end of the document.
                val symbol = tokens.find(t => t.location.position + t.location.length + 1 <= editorContent.length
                  && editorContent.substring(t.location.position, t.location.position + t.location.length + 1) == name + ":")

                if (!symbol.isEmpty)
                  editor.selectAndReveal(symbol.get.location.position, symbol.get.location.length)
              }
            }
          }
        }
      }
    })
  }

  /**
   * Shows a dialog when the file is missing, so it is called on the display thread, as openEditor
   * does.
   */
  def getProject(filename: String): Option[IProject] = {
    val pathToOpen = new Path(filename)
    val fileToOpen = pathToOpen.toFile

    if (!fileToOpen.exists || !fileToOpen.isFile) {
      Console.error.println("Error: file \"" + filename + "\" does not exist.\n")
      MessageWindow.showMessage_OK("File Error", "File \"" + filename + "\" does not exist!")
      None
    }
    else {
      // Refreshes first so that a file created outside Eclipse is known to the workspace before
      // the project lookup.
      refreshPath(pathToOpen)
      ResourceLookup.getProject(fileToOpen.getAbsolutePath)
    }
  }

  ResourcesPlugin.getWorkspace.addResourceChangeListener(new IResourceChangeListener {
    // so far, we can only detect changes to sequent files or specifications
    def resourceChanged(event : IResourceChangeEvent) {
      // Walks the delta tree recursively and visits every child whatever the parent's flags. A
      // resource is kept only if its content changed and it is a specification or a sequents file.
      def getSpecificationsAndSequents(x : IResourceDelta) : List[IResource] = {
        val resource = x.getResource
        val thisres = if ((x.getFlags & IResourceDelta.CONTENT) == IResourceDelta.CONTENT &&
          (resource.isSpecification || resource.isSequents))
          resource :: Nil else Nil
        thisres ++ (x.getAffectedChildren() flatMap getSpecificationsAndSequents)
      }

      val delta = event.getDelta()

      val resources = getSpecificationsAndSequents(delta)

      if (!resources.isEmpty) {
        Console.debug.println("Resources " + (resources map (res => res.getParent.getName + "/" + res.getName) mkString ("(", ", ", ")")) + " have changed, informing KIV")
        // KIV is given absolute file system paths, not workspace paths.
        val absolutePaths = for (resource <- resources) yield resource.getLocation.toFile.getAbsolutePath
        KIVEditorServer callback (_.fileChange(absolutePaths))
      }
    }
  }
    , IResourceChangeEvent.POST_CHANGE)

  def openEditor(filename: String): Unit = {
    PlatformUI.getWorkbench.getDisplay.asyncExec(new Runnable {
      def run() {
        KIVEditorServer.getProject(filename) match {
          case Some(project) =>
            project.open(null)
            project.refreshLocal(IResource.DEPTH_INFINITE, null)
          case None =>
            val answer = MessageWindow.showMessage_YES_NO("Import Project?", "This file can't be found in any open project." +
              " Do you want to import the corresponding project?")
            if (answer == 1) {
              val descriptor = PlatformUI.getWorkbench.getImportWizardRegistry.findWizard(KIVPlugin.IMPORT_WIZARD_ID)
              if (descriptor != null) {
                val wizard = descriptor.createWizard()
                val wd = new WizardDialog(Display.getCurrent.getActiveShell, wizard)
                wd.setTitle(wizard.getWindowTitle)
                val importProjectWizard = wizard.asInstanceOf[ImportProjectWizard]
                var path: IPath = new Path(filename)
                // Cuts the path back to the directory above the specs segment. For example,
                // /ws/proj/specs/a/specification becomes /ws/proj, and that directory is passed to
                // the import wizard.
                if(filename.contains("specs")) {
                  while(path.segmentCount > 0 && path.lastSegment() != "specs") {
                    path = path.removeLastSegments(1)
                  }
                  path = path.removeLastSegments(1)
                }
                importProjectWizard.setPath(path.toString)
                wd.open()
              }
            }
        }

        // The editor is opened from the file system URI whether or not a project was found or
        // imported.
        val file = new Path(filename).toFile

        Console.debug.println("opening file " + file.toURI)
        val part = IDE.openEditor(activePage, file.toURI, FileEditor.FILE_EDITOR_ID, true)

        // set encoding to UTF-8
        val encodingSupport = part.getAdapter(classOf[IEncodingSupport])
        encodingSupport.setEncoding("UTF-8")
      }
    })
  }

  def updateDevgraph(filename : String) {
    Console.debug.println("devgraph update for " + filename + " has been notified")
    PlatformUI.getWorkbench.getDisplay.asyncExec(new Runnable {
      def run() {
        try {
          // A CoreException from the lookup or the reload is only logged, so a failed update never
          // reaches KIV.
          ResourceLookup.getProject(filename) match {
            case Some(project) =>
              KIVPlugin.getDefault.watch.reloadDevgraph(project, filename)
            case None =>
              Console.error.println("could not find project for path \"", filename, "\"")
          }

        } catch {
          case e: CoreException =>
            Console.error.println("devgraph update failed: " + e)
        }
      }
    })
  }

  def gotoDefinition(filename: String, op: Op) {
    Console.debug.println("going to definition: " + op + " in file " + filename)

    PlatformUI.getWorkbench.getDisplay.asyncExec(new Runnable {
      def run() {
        // Does nothing when no file is found for filename; otherwise it runs each action that
        // Definition yields for op.
        getFile(filename) map { file =>
          Console.debug.println("found file " + file + " " + file.exists)
          Definition.gotoDefinitionAction(file, op) foreach { action =>
            Console.debug.println("found action")
            action()
          }
        }

      }
    })
  }
}
