// Stand-in for the KIV system: KIV's files, i.e. the saved devgraph of a project and the projects file.
//
// A devgraph file here is text: a first line, the line PPL-SAVED-OBJECT, the version number, then
// one line per unit: "spec NAME [uses SUB1 SUB2 ...]" for a specification of the project, or
// "library NAME PROJECT [uses SUB1 ...]" for one of the library project PROJECT (named in the
// projects file). Lines starting with ";;" are comments.
package kiv.fileio

import java.io.{BufferedReader, File, FileInputStream, InputStreamReader}
import kiv.project.{Devgraph, Devspec, Devunit, Unitname}

object GlobalFileDirNames {
  val specification_file_name = "specification.utf8"
  val sequents_file_name = "sequents.utf8"
}

class KIVReader(path: String) {
  private val in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))
  /** Reads the next object, here the first line. */
  def next(): Any = in.readLine()
  def readLine(): String = in.readLine()
  def close(): Unit = in.close()
}

object file {
  def load_obj(hint: Option[Any], path: String): Any = {
    val reader = new KIVReader(path)
    try {
      reader.next()
      if (reader.readLine() != "PPL-SAVED-OBJECT") throw new java.io.IOException(path + " is no saved KIV object")
      val version = reader.readLine().trim.toInt
      val lines = Iterator.continually(reader.readLine()).takeWhile(_ != null).map(_.trim).filterNot(l => l.isEmpty || l.startsWith(";;"))
        .map(_.split("\\s+").toList).toList
      val (units, specs) = lines.map {
        case "spec" :: name :: uses => (new Devunit(Unitname(name), uses.drop(1)), new Devspec(false, name, ""))
        case "library" :: name :: lib :: uses => (new Devunit(Unitname(name), uses.drop(1)), new Devspec(true, name, lib))
        case other => throw new java.io.IOException(path + ": no unit: " + other.mkString(" "))
      }.unzip
      new Devgraph(new File(path).getAbsoluteFile.getParentFile, version, units, specs)
    } finally reader.close()
  }

  /** A path of the projects file: relative paths are taken from KIV's projects directory. */
  def resolveKIVPath(kivPath: String): File = {
    val f = new File(kivPath)
    if (f.isAbsolute) f else new File(kiv.util.GlobalOptions.kiv_projects_directory, kivPath)
  }
}

class Project(val name: String, val path: String)

/** KIV's projects file, "projects" in KIV's projects directory: lines "NAME PATH". */
object ProjectsFile {
  def get: List[Project] = {
    val f = new File(kiv.util.GlobalOptions.kiv_projects_directory, "projects")
    if (!f.isFile) Nil
    else scala.io.Source.fromFile(f, "UTF-8").getLines().map(_.trim).filter(l => l.nonEmpty && !l.startsWith(";"))
      .map(_.split("\\s+", 2)).collect { case Array(n, p) => new Project(n, p) }.toList
  }
}
