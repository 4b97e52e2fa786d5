// Stand-in for the KIV system: the development graph of a KIV project.
package kiv.project

import java.io.File
import kiv.fileio.{ProjectsFile, file}

case class Unitname(name: String)

class Devunit(val unitname: Unitname, val unit_get_used_units: List[String])

class Devspec(val libp: Boolean, val specname: String, val libname: String)

class Devgraph(val projectdir: File, val version: Int, val devunits: List[Devunit], val devspeclist: List[Devspec]) {
  /** The specification file of a unit: in the project, or in the library project the projects file names. */
  def specfile(name: String): Option[File] = devspeclist.find(d => d.libp && d.specname == name) match {
    case Some(lib) => ProjectsFile.get.find(_.name == lib.libname).map(p => new File(file.resolveKIVPath(p.path), "specs/" + name + "/specification.utf8"))
    case None => Some(new File(projectdir, "specs/" + name + "/specification.utf8"))
  }

  /** The specifications of the units that type-check, sub-specifications first. */
  lazy val getokdevspecs: List[(String, kiv.spec.Spec)] = {
    val graph = kiv.util.MultiGraph.fromDevgraph(this)
    val order = (try graph.topological_sort catch { case _: IllegalStateException => graph.getNodes.toList }).reverse.map(_.unit.unitname.name)
    order.foldLeft(List[(String, kiv.spec.Spec)]()) { (done, name) =>
      try {
        val text = new String(java.nio.file.Files.readAllBytes(specfile(name).get.toPath), "UTF-8")
        done :+ (name -> kiv.parser.Parse.parse_prespec(text, done)._2(name))
      } catch {
        case _: kiv.util.KIVError | _: java.io.IOException | _: NoSuchElementException => done
      }
    }
  }
}
