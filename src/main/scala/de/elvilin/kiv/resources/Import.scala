/*
 * Creates a KIV project in the workspace and converts legacy specification files to UTF-8. An
 * Import looks up the project handle when it is built, and createProject fills in a description,
 * then creates the project, opens it and sets it to UTF-8. createProject then hands any existing
 * specs folder to convertFiles. For each direct subfolder and each legacy name it knows,
 * convertFiles calls convertToUtf8, which maps the raw bytes to Unicode with KivFont, applies a
 * text rewrite for that file and writes the new file.
 */
package de.elvilin.kiv.resources

import de.elvilin.kiv.ui.Console
import de.elvilin.kiv.project.{Builder, Nature}
import org.eclipse.core.resources.{IFolder, IProject, ResourcesPlugin}
import org.eclipse.core.runtime.{IPath, IProgressMonitor}

/**
 * Creates and opens the project name at location with the KIV nature, the KIV builder and UTF-8,
 * and converts the files of an existing specs folder to UTF-8.
 */
class Import(name: String, comment: String, location: IPath, monitor: IProgressMonitor) {
  private val root = ResourcesPlugin.getWorkspace.getRoot
  private val theProject = root.getProject(name)

  def project(): IProject = theProject

  /**
   * The project must be created and opened before its charset can be set and its specs folder
   * read. Legacy files are converted but kept, since delete is false.
   */
  def createProject(): Unit = {
    val description = ResourcesPlugin.getWorkspace.newProjectDescription(name)
    // The default location inside the workspace must stay unset.
    if (location != null && location != root.getLocation.append(name)) description.setLocation(location)
    description.setComment(comment)
    description.setNatureIds(Array(Nature.NATURE_ID))
    val command = description.newCommand()
    command.setBuilderName(Builder.BUILDER_ID)
    description.setBuildSpec(Array(command))
    theProject.create(description, monitor)
    theProject.open(monitor)
    theProject.setDefaultCharset("UTF-8", monitor)
    val specs = theProject.getFolder(ResourceProperties.SPECS)
    if (specs.exists) Import.convertFiles(specs, false, monitor)
  }
}

object Import {

  def convertToUtf8(directory: IFolder, nonUtf8Filename: String, utf8Filename: String, convertContent: (String => String), delete: Boolean, monitor: IProgressMonitor): Unit = {
    val nonUtf8File = directory.getFile(nonUtf8Filename)
    val utf8File = directory.getFile(utf8Filename)

    // Nothing happens unless the legacy file exists and the UTF-8 file does not, so a rerun never
    // overwrites an earlier conversion; any failure is only logged.
    if (nonUtf8File.exists() && !utf8File.exists()) {

      try {

        val size = nonUtf8File.getLocation.toFile.length.toInt
        val buffer = Array.ofDim[Byte](size)
        val stream = nonUtf8File.getContents

        var pos = 0
        // One read may return fewer bytes than asked for, so reading repeats until the buffer,
        // sized from the file length on disk, is full.
        try while (pos < size) {
          val n = stream.read(buffer, pos, size - pos)
          pos = pos + n
        } finally stream.close()

        val utf8Input = kiv.converter.KivFont.convertToUnicode(buffer)
        val convertedUtf8Input = convertContent(utf8Input)

        utf8File.create(new java.io.ByteArrayInputStream(convertedUtf8Input.getBytes("UTF-8")), true, monitor)
        if (delete) nonUtf8File.delete(true, monitor)

      } catch {

        case _: Exception =>
          Console.error.println("Error: Could not convert " + nonUtf8File.getFullPath + " to UTF-8")

      }

    }
  }

  def convertFiles(specsFolder: IFolder, delete: Boolean, monitor: IProgressMonitor): Unit = {
    // Strips a leading %" and the last double quote: %"abc" becomes abc" after substring(2), and
    // reversing, dropping the first quote and reversing back gives abc.
    def convertPPL(s: String): String = if (s.startsWith("%\"")) {
      s.substring(2).reverse.replaceFirst("\"", "").reverse
    } else {
      s
    }

    def convertModuleSpecific(s: String): String = convertPPL(s).replaceFirst("module specific", "patterns")

    val nonUtf8FilesMap: Map[String, (String, String => String)] = Map(
      ("formulas", ("formulas.utf8", (s => convertPPL(s)))),
      ("module-specific", ("patterns.utf8", (s => convertModuleSpecific(s)))),
      ("sequents", ("sequents.utf8", (s => convertPPL(s)))),
      ("specification", ("specification.utf8", (s => convertPPL(s))))
    )

    // Only direct subfolders of the specs folder are searched, and members that are not folders
    // are ignored.
    specsFolder.members().foreach({
      case folder: IFolder => nonUtf8FilesMap.foreach({
        case (nonUtf8Filename: String, (utf8Filename, convertContent)) => convertToUtf8(folder, nonUtf8Filename, utf8Filename, convertContent, delete, monitor)
      })
      case _ => ()
    })
  }

}
