/*
 * Finds Eclipse workbench objects (window, page, editor, document, file, project) and KIV project
 * resources such as specification and sequent files, images and plugin paths. The workbench
 * getters chain into each other, and each returns null as soon as a link is missing, so callers
 * must check for null. Spec and sequent lookup reads the project model's library setting and the
 * KIV projects file to decide between a local workspace file, a library project's workspace file
 * and a raw file-system store. Path helpers find a KIV project root by walking up the directories
 * until one holds a "devgraph" entry.
 */
package de.elvilin.kiv.resources

import java.net.URL

import de.elvilin.kiv.KIVPlugin
import kiv.fileio.{file, ProjectsFile}
import org.eclipse.core.filesystem.{EFS, IFileStore}
import org.eclipse.core.resources._
import org.eclipse.core.runtime.{FileLocator, Path}
import org.eclipse.jface.resource.ImageDescriptor
import org.eclipse.jface.text.source.ISourceViewer
import org.eclipse.jface.text.{IDocument, ITextOperationTarget}
import org.eclipse.swt.graphics.Image
import org.eclipse.ui.part.FileEditorInput
import org.eclipse.ui.texteditor.ITextEditor
import org.eclipse.ui.{IEditorPart, IEditorReference, IFileEditorInput, IWorkbenchPage, IWorkbenchWindow, PlatformUI}

object ResourceLookup {

  /**
   * The null from a missing workbench passes through activePage and activeEditor, so each of them
   * yields null rather than failing.
   */
  def activeWindow: IWorkbenchWindow = {
    val workbench = PlatformUI.getWorkbench
    if (workbench == null)
      return null
    return workbench.getActiveWorkbenchWindow
  }

  def activeWorkspace: IWorkspace = {
    return ResourcesPlugin.getWorkspace
  }

  def activePage(): IWorkbenchPage = {
    val window = activeWindow
    if (window == null) {
      return null
    }
    return window.getActivePage
  }

  def activeEditor: IEditorPart = {
    val page = activePage
    if (page == null) {
      return null
    }
    return page.getActiveEditor
  }

  /**
   * A null editor fails the instance check, so this also gives null when no editor is active.
   */
  def activeTextEditor(): ITextEditor = {
    val part = activeEditor
    if (part.isInstanceOf[ITextEditor])
      return part.asInstanceOf[ITextEditor]
    return null
  }

  def activeSourceViewer: ISourceViewer = {
    return activeEditor.getAdapter(classOf[ITextOperationTarget]).asInstanceOf[ISourceViewer]
  }

  /**
   * Each missing step (no text editor, no document provider) gives null.
   */
  def document: IDocument = {
    val editor = activeTextEditor
    if (editor == null)
      return null
    val dp = editor.getDocumentProvider
    if (dp == null)
      return null
    return dp.getDocument(editor.getEditorInput)
  }

  /**
   * getEditor(false) does not restore an editor that has not been created yet; the null it then
   * returns fails the instance check and gives null.
   */
  def document(editorref: IEditorReference): IDocument = {
    if (editorref == null) {
      return null
    }
    val editor = editorref.getEditor(false)
    if (!editor.isInstanceOf[ITextEditor]) {
      return null
    }
    val dp = editor.asInstanceOf[ITextEditor].getDocumentProvider
    if (dp == null) {
      return null
    }
    return dp.getDocument(editor.asInstanceOf[ITextEditor].getEditorInput)
  }

  /**
   * Only inputs backed by a workspace file give a result; other editor inputs give null.
   */
  def documentResource(): IFile = {
    val editor = activeEditor
    if (editor == null)
      return null
    val editorInput = editor.getEditorInput
    if (editorInput.isInstanceOf[IFileEditorInput])
      return editorInput.asInstanceOf[IFileEditorInput].getFile
    return null
  }

  def activeProject: IProject = {
    val file = documentResource
    if (file == null)
      return null
    return file.getProject
  }

  /**
   * The return inside the foreach lambda leaves the whole method, so the first editor whose
   * document equals doc decides the result; if its input is not file-based the answer is None,
   * even when a later editor matches.
   */
  def iDocumentToIFile(doc: IDocument): Option[IFile] = {
    allOpenEditors.foreach(x => {
      if (document(x) == doc) {
        val input = x.getEditorInput
        input match {
          case finput: IFileEditorInput =>
            return Some(finput.getFile)
          case _ => return None
        }
      }
    })
    return None
  }

  /**
   * Matches only the concrete FileEditorInput class, unlike documentResource, which accepts any
   * IFileEditorInput.
   */
  def getIFileFromITextEditor(itextEditor: ITextEditor): IFile =
    if (itextEditor == null)
      null
    else itextEditor.getEditorInput() match {
      case y: FileEditorInput => y.getFile()
      case _ => null
    }

  def allOpenEditors: Array[IEditorReference] = {
    PlatformUI.getWorkbench.getActiveWorkbenchWindow.getActivePage.getEditorReferences
  }

  def stockImage(name: String): Image = {
    val workbench = PlatformUI.getWorkbench
    if (workbench == null)
      return null
    val images = workbench.getSharedImages
    if (images == null)
      return null
    return images.getImage(name)
  }

  /**
   * Lazy, so each icon is created once, on first use, and then shared.
   */
  lazy val KIVIcon: Image = icon("icons/kiv.gif")
  lazy val KIVIconGreen: Image = icon("icons/kivgreen.gif")
  lazy val KIVError: Image = icon("icons/error.gif")

  /**
   * Each call creates a new Image from the plugin URL plus "/" plus name.
   */
  def icon(name: String): Image = {
    ImageDescriptor.createFromURL(new URL(KIVPlugin.PLUGIN_URL + "/" + name)).createImage
  }

  def editedFile(editor: ITextEditor): IFile = {
    val editorInput = editor.getEditorInput
    if (editorInput.isInstanceOf[FileEditorInput])
      return (editorInput.asInstanceOf[FileEditorInput]).getFile
    return null
  }

  /**
   * The default project argument is evaluated on each call, so it follows whichever editor is
   * active at that moment.
   */
  def specFolder(name:String, project : IProject = activeProject): IFolder = project.getFolder("specs").getFolder(name)
  def specFile(name:String, project : IProject = activeProject): IFile = specFolder(name, project).getFile("specification.utf8")
  /**
   * Adds fileExists and fileModel to the results of specFileOrLibrary and seqFileOrLibrary.
   */
  implicit class EitherIFileIFileStore(either:Either[IFile,IFileStore]) {
    def fileExists: Boolean = either match {
      // A workspace file in a closed project counts as existing.
      case Left(file) => !file.getProject.isOpen || file.exists()
      case Right(file) => file.fetchInfo().exists()
    }
    def fileModel : FileModel = either match {
      case Left(file) => ResourceProperties.toResourceProperties(file).fileModel
      // File stores outside the workspace have no resource properties, so they give no model.
      case Right(_) => null
    }
  }
  /**
   * Order: with no library set for name in the project model, or a library not listed in the
   * projects file, the local specs/name file is returned. Otherwise the library path is resolved;
   * a workspace project at that path gives its own file (Left), and failing that a local
   * file-system store under the same path is returned (Right).
   */
  def specFileOrLibrary(name:String, project : IProject = activeProject):Either[IFile, IFileStore] = {
    val fallback = specFolder(name, project).getFile("specification.utf8")
    val model = ResourceProperties.toResourceProperties(project).projectModel
    model.getSpecLibrary(name) match {
      case None => Left(fallback)
      case Some(library) =>
        ProjectsFile.get.find(_.name == library) match {
          case None =>  Left(fallback)
          case Some(projectEntry) =>
            val kivpath = projectEntry.path
            val projectpath = file.resolveKIVPath(kivpath)
            getProject(projectpath.getAbsolutePath) match {
              case Some(libproject) =>
                val libraryFile = libproject.getFile(s"specs/$name/specification.utf8")
                if (libraryFile != null) return Left(libraryFile)
              case _ =>
            }
            // Reached when the library directory is not an existing workspace project.
            val fileStore = EFS.getLocalFileSystem.getStore(projectpath.toURI)

            Right(fileStore.getChild("specs").getChild(name).getChild("specification.utf8"))
        }
    }
  }
  /**
   * Same resolution as specFileOrLibrary, for sequents.utf8.
   */
  def seqFileOrLibrary(name:String, project : IProject = activeProject):Either[IFile, IFileStore] = {
    val fallback = specFolder(name, project).getFile("sequents.utf8")
    val model = ResourceProperties.toResourceProperties(project).projectModel
    model.getSpecLibrary(name) match {
      case None => Left(fallback)
      case Some(library) =>
        ProjectsFile.get.find(_.name == library) match {
          case None =>  Left(fallback)
          case Some(projectEntry) =>
            val kivpath = projectEntry.path
            val projectpath = file.resolveKIVPath(kivpath)
            getProject(projectpath.getAbsolutePath) match {
              case Some(libproject) =>
                val libraryFile = libproject.getFile(s"specs/$name/sequents.utf8")
                if (libraryFile != null) return Left(libraryFile)
              case _ =>
            }
            val fileStore = EFS.getLocalFileSystem.getStore(projectpath.toURI)

            Right(fileStore.getChild("specs").getChild(name).getChild("sequents.utf8"))
        }
    }
  }
  def seqFile(name:String, project : IProject = activeProject): IFile = specFolder(name, project).getFile("sequents.utf8")

  /**
   * Resolves platform:/plugin/id to a local path; gives null when the bundle is not found or its
   * URL cannot be resolved.
   */
  def pluginPath(id: String): Path = {
    val purl = pluginUrl(id)
    if (purl == null)
      return null
    val url = FileLocator.resolve(purl)
    if (url == null)
      return null
    return new Path(url.getPath())
  }

  def pluginUrl(id: String): URL = {
    FileLocator.find(new URL("platform:/plugin/" + id))
  }

  /**
   * The project name is the last segment of the root directory found by splitProjectPath, and a
   * workspace project of that name must exist.
   */
  def getProject(path: String): Option[IProject] = {
    getProjectName(path).flatMap(
      name => {
        val workspaceRoot: IWorkspaceRoot = ResourcesPlugin.getWorkspace.getRoot
        val project: IProject = workspaceRoot.getProject(name)
        if (project != null && project.exists) {
          Some(project)
        } else {
          None
        }
      }
    )
  }

  /**
   * Opens and refreshes the whole project before building the file handle, so this can change
   * workspace state.
   */
  def getFile(path: String): Option[IFile] = getProject(path).flatMap(
    project => {
      project.open(null)
      project.refreshLocal(IResource.DEPTH_INFINITE, null)
      getProjectRelativePath(path).map(relativePath => project.getFile(relativePath))
    }
  )

  def getProjectName(path: String): Option[String] = {
    splitProjectPath(path).map({case (project, _) => project.lastSegment()})
  }

  def getProjectRelativePath(absolutepath: String): Option[org.eclipse.core.runtime.IPath] = {
    splitProjectPath(absolutepath).map({case (_, path) => path})
  }

  /**
   * Walks toward the root, prepending each left name to rest. For
   * /a/proj/specs/x/specification.utf8, where only /a/proj contains "devgraph", the steps carry
   * rest through specification.utf8, x/specification.utf8 and specs/x/specification.utf8, giving
   * (/a/proj, specs/x/specification.utf8). A path that is itself the root gives rest as null.
   */
  def splitProjectPath(absolutepath: String, rest: org.eclipse.core.runtime.IPath = null): Option[(org.eclipse.core.runtime.IPath, org.eclipse.core.runtime.IPath)] = {
    def restPath(name: Option[String]): org.eclipse.core.runtime.IPath = {
      name match {
        case None => rest
        case Some(name) => new Path(name).append(rest)
      }
    }

    val path = new Path(absolutepath)
    val file = path.toFile

    // Only an existing directory is checked for a "devgraph" entry.
    if (file.isDirectory) {
      val fileNameList = file.listFiles().map(_.getName)
      if (fileNameList.contains("devgraph")) {
        Some((new Path(file.getAbsolutePath), restPath(None)))
      } else {
        if (file.getParent != null) {
          splitProjectPath(file.getParent, new Path(file.getName).append(rest))
        } else {
          None
        }
      }
    } else {
      // Files and paths that do not exist move straight up one level.
      if (file.getParent != null) {
        splitProjectPath(file.getParent, new Path(file.getName).append(rest))
      } else {
        None
      }
    }
  }
}
