// Stand-in for the KIV system: the development graph of a KIV project.
package kiv.project

import java.io.File

case class Unitname(name: String)

class Devunit(val unitname: Unitname, val unit_get_used_units: List[String])

class Devspec(val libp: Boolean, val specname: String, val libname: String)

class Devgraph(val projectdir: File, val version: Int, val devunits: List[Devunit], val devspeclist: List[Devspec]) {
  /** The type-checked specifications of the units, sub-specifications first. */
  lazy val getokdevspecs: List[(String, kiv.spec.Spec)] = Nil
}
