/*
 * Rebuilds the KIV specifications of an Eclipse project by parsing their files with KIVParser. A
 * build collects the .utf8 files under the specs folder, either all of them or only those in the
 * resource delta, and turns them into spec names. A graph of sub-spec links selects the specs
 * reachable from those names, and topological order fixes the parse sequence. All file reads start
 * as futures, and then parsing waits on each read in turn.
 */
package de.elvilin.kiv.project

import org.eclipse.core.resources.{IFile, IProject, IncrementalProjectBuilder}
import org.eclipse.core.runtime.Path
import org.eclipse.core.runtime.CoreException
import org.eclipse.core.runtime.IProgressMonitor
import java.util

import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.ui.Console
import de.elvilin.kiv.resources.{FileList, Marker, ResourceLookup}
import de.elvilin.kiv.source.parser.KIVParser

import scala.io.Source

import kiv.util.MultiGraph
import kiv.util.DefaultEdge

import scala.concurrent._
import scala.concurrent.duration._
import ExecutionContext.Implicits.global

object Builder {
  val BUILDER_ID = "de.elvilin.kiv.resources.builder"
}

class Builder extends IncrementalProjectBuilder {

  /**
   * Reads the whole file as UTF-8 on the global execution context and closes the stream even if
   * reading throws.
   */
  private def asyncRead(file: IFile) : Future[String] = Future {
    val inputstream = file.getContents
    try Source.fromInputStream(inputstream, "UTF-8").mkString("")
    finally inputstream.close()
  }

  /**
   * Blocks until the read finishes. A CoreException is dropped so the build goes on, and the
   * finally block counts one unit of progress either way.
   */
  private def rebuildFile(contents: Future[String], file: IFile, monitor: IProgressMonitor) : Unit = {
    try {
      Console.debug.println("build file", file.getName)
      monitor.subTask("building file " + file.getName)
      KIVParser.parse(Await.result(contents, Duration.Inf), file)
    } catch {
      case _: CoreException =>
    } finally {
      monitor.worked(1)
    }
  }

  override def clean(monitor : IProgressMonitor) : Unit = {
    Marker.deleteMarkers(getProject, Marker.ERROR_MARKER_ID)
    Marker.deleteMarkers(getProject, Marker.WARNING_MARKER_ID)
    Marker.deleteMarkers(getProject, Marker.TEXT_MARKER_ID)
  }

  /**
   * Depth-first walk in which each parsed spec's sub-specs are put at the front of the list. The
   * done set stops repeats, and names without a file are skipped.
   */
  private def buildAll(model: ProjectModel, specs: Map[String, IFile], monitor: IProgressMonitor) : Unit = {
    var todo = specs.keys.toList
    var done = Set[String]()
    while (todo.nonEmpty) {
      val name = todo.head
      if (!done.contains(name) && specs.contains(name)) {
        val file = specs(name)
        rebuildFile(asyncRead(file), file, monitor)
        todo = model.subSpecs.getOrElse(name, List()) ++ todo.tail
        done += name
      } else {
        todo = todo.tail
      }
    }

  }

  protected def build(kind: Int, args: util.Map[String, String], monitor: IProgressMonitor): Array[IProject] = {
    try {
      // A clean build is treated like a full build, and the project model can also ask for a full
      // build.
      val full = kind == IncrementalProjectBuilder.FULL_BUILD || kind == IncrementalProjectBuilder.CLEAN_BUILD
      val project = getProject
      val specsPath = new Path(SPECS)
      val model = project.projectModel
      val files = if(full | model.needsFullBuild) FileList.collect(project.getFolder(specsPath)) else FileList.collectDelta(getDelta(project).findMember(specsPath))
        val kivfiles = files.filter(_.getName.endsWith(".utf8"))
        val changed = kivfiles.map(_.specName)
        monitor.beginTask("build project " + project.getName, kivfiles.size)
        Console.debug.println("build project", project.getName)
        val subspecs = model.subSpecs

        val graph = new MultiGraph[String, DefaultEdge[String]]
        val nodes = subspecs.keySet ++ changed
        // Each edge runs from a sub-spec to the spec that lists it, so subSpecs A -> List(B) gives
        // the edge B -> A.
        val edges = subspecs.flatMap(p => p._2.map(sub => new DefaultEdge(sub, p._1)))

        nodes.foreach(node => graph.add(node))
        edges.foreach(edge => graph.add(edge))

        val reachable = graph.reachableNodes(changed)
        val unreachable = nodes -- reachable
        // Specs that no changed spec reaches are not parsed again.
        graph.removeNodes(unreachable)

        // fall back to the unsorted reachable specs if sorting fails
        val contentsFiles = (try graph.topological_sort catch { case _: Exception => reachable }).toList.flatMap(specname => {
          // Each spec adds its spec file and then its seq file.
          List(ResourceLookup.specFile(specname, project), ResourceLookup.seqFile(specname, project))
        }).map(file => (asyncRead(file), file))

        contentsFiles foreach {case (contents, file) =>
          // After a cancel, the loop still runs but skips the remaining files.
          if (!monitor.isCanceled) {
            rebuildFile(contents, file, monitor)
          }
        }
        monitor.done()
        // Returning null asks for no deltas of other projects.
        null
    } catch {
      case e: Exception =>
        Console.error.println("build project", getProject.getName, "failed")
        Console.error.print(e)
        null
    }
  }
}
