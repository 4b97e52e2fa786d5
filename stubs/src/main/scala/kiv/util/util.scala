// Stand-in for the KIV system: KIV's error classes and small utilities.
package kiv.util

import kiv.parser.{Location, SourceLocation}
import scala.reflect.ClassTag

class KIVError(val typeOfError: String, val errorstringlist: List[String]) extends Exception(errorstringlist.mkString("\n"))

class Parsererror(errorstringlist: List[String], val loc: Option[Location])
  extends KIVError("Parser error", errorstringlist) with SourceLocation {
  def location = loc
}

class Signatureerror(errorstringlist: List[String], val loc: Option[Location])
  extends KIVError("Signature error", errorstringlist) with SourceLocation {
  def location = loc
}

class Typeerror(val errors: List[(String, Option[Location])]) extends KIVError("Type error", errors.map(_._1))

/** The normal end of KIV. */
object Exiterror extends Throwable

object GlobalOptions {
  @volatile var kiv_projects_directory: String = ""
  def set_kiv_projects_directory(dir: String): Unit = kiv_projects_directory = dir
}

object Stringfuns {
  /** s without the characters of chars at its end. */
  def string_right_trim(chars: String, s: String): String = s.reverse.dropWhile(chars.contains(_)).reverse
}

object primitive {
  /** The union of the results of f, without duplicates. */
  def detunionmap[A, B](f: A => List[B], l: List[A]): List[B] = l.flatMap(f).distinct
}

object ScalaExtensions {
  implicit class FilterTypeList[A](l: List[A]) {
    def filterType[B: ClassTag]: List[B] = l.collect { case b: B => b }
  }
}

class DefaultEdge[N](val source: N, val target: N) {
  override def equals(o: Any) = o match {
    case e: DefaultEdge[_] => e.source == source && e.target == target
    case _ => false
  }
  override def hashCode = (source, target).hashCode
}

/** A directed graph that may hold several edges between two nodes. */
class MultiGraph[N, E <: DefaultEdge[N]]() {
  private var nodes = Vector[N]()
  private var edges = Vector[E]()

  def add(node: N): Unit = if (!nodes.contains(node)) nodes :+= node
  def add(edge: E): Unit = { add(edge.source); add(edge.target); edges :+= edge }
  def foreachNode(f: N => Unit): Unit = nodes.foreach(f)
  def foreachEdge(f: E => Unit): Unit = edges.foreach(f)
  def getNodes: Iterable[N] = nodes
  def getEdges: Iterable[E] = edges

  /** The nodes reachable along the edges from the given ones, these included. */
  def reachableNodes(from: Iterable[N]): Set[N] = {
    var seen = from.filter(nodes.contains).toSet
    var todo = seen.toList
    while (todo.nonEmpty) {
      val next = edges.filter(e => todo.contains(e.source)).map(_.target).filterNot(seen).distinct.toList
      seen ++= next
      todo = next
    }
    seen
  }

  def removeNodes(ns: Set[N]): Unit = {
    nodes = nodes.filterNot(ns)
    edges = edges.filterNot(e => ns(e.source) || ns(e.target))
  }

  /** The nodes with every source before its targets; throws on a cycle. */
  def topological_sort: List[N] = {
    var left = nodes.toList
    var result = List[N]()
    while (left.nonEmpty) {
      val ready = left.filter(n => !edges.exists(e => e.target == n && left.contains(e.source)))
      if (ready.isEmpty) throw new IllegalStateException("cycle in graph")
      result ++= ready
      left = left.filterNot(ready.contains)
    }
    result
  }
}

object MultiGraph {
  class DevgraphNode(val unit: kiv.project.Devunit)

  /** The units of a devgraph, with an edge from each unit to every unit it uses. */
  def fromDevgraph(d: kiv.project.Devgraph): MultiGraph[DevgraphNode, DefaultEdge[DevgraphNode]] = {
    val graph = new MultiGraph[DevgraphNode, DefaultEdge[DevgraphNode]]
    val nodes = d.devunits.map(u => u.unitname.name -> new DevgraphNode(u)).toMap
    d.devunits.foreach(u => graph.add(nodes(u.unitname.name)))
    for (u <- d.devunits; used <- u.unit_get_used_units; target <- nodes.get(used))
      graph.add(new DefaultEdge(nodes(u.unitname.name), target))
    graph
  }
}
