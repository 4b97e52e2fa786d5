package de.elvilin.kiv

import java.io.File
import kiv.fileio.file
import kiv.project.Devgraph

/** The example project in src/test/resources/example, whose specs elem and list come from the library project basic. */
object Example {
  private val root = new File(sys.props.getOrElse("basedir", "plugin"), "..").getCanonicalFile
  kiv.util.GlobalOptions.set_kiv_projects_directory(new File(root, "stubs/kiv.lib.basic/projects").getPath)
  val dir = new File(root, "src/test/resources/example")

  lazy val devgraph = file.load_obj(None, new File(dir, "devgraph").getPath).asInstanceOf[Devgraph]
  def specs = devgraph.getokdevspecs
  def spec(name: String) = specs.toMap.apply(name)
  def text(path: String) = new String(java.nio.file.Files.readAllBytes(new File(dir, path).toPath), "UTF-8")
}
