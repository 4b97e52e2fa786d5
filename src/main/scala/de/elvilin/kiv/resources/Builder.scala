/*
 * Re-parses KIV specification files as an Eclipse project builder. A full or clean build, or a
 * project model that asks for one, collects all files under the specs folder; otherwise only the
 * changed files in the resource delta are collected. The .utf8 files among them become spec names,
 * and a graph built from the model's subSpecs relation keeps only the specs reachable from those
 * names. Each kept spec then has its spec and sequent files re-parsed in topological order through
 * rebuildFile.
 */
package de.elvilin.kiv.resources

import java.util.{Map => JMap}
import org.eclipse.core.resources.{IFile, IProject, IncrementalProjectBuilder}
import org.eclipse.core.runtime.{CoreException, IProgressMonitor, Path}
import de.elvilin.kiv.source.KIVParser
import de.elvilin.kiv.ui.Console
import java.util.Arrays
import scala.collection.JavaConversions._
import kiv.util.{MultiGraph, DefaultEdge}

object Builder {
  val BUILDER_ID = "de.elvilin.kiv.resources.builder"

  /**
   * Overrides the selection of a BuildAction so that only this project is built, whatever the
   * active window has selected, and runs it in the background under the workspace build rule.
   */
  def justBuild(project: IProject) = {
    val window = ResourceLookup.activeWindow
    val typ = IncrementalProjectBuilder.INCREMENTAL_BUILD
    object action extends org.eclipse.ui.actions.BuildAction(window, typ) {
      override def getSelectedResources = {
        Arrays.asList(project)
      }
    }
    action.runInBackground(org.eclipse.core.resources.ResourcesPlugin.getWorkspace.getRuleFactory.buildRule)
  }
}

class Builder extends IncrementalProjectBuilder {

  /**
   * Errors from reading the contents are swallowed so that one unreadable file does not stop the
   * build, and worked(1) sits in finally so that every call advances the monitor by one unit.
   */
  private def rebuildFile(file: IFile, monitor: IProgressMonitor) = {
    try {
      Console.debug.println("build file", file.getName)
      monitor.subTask("building file " + file.getName)
      val stream = file.getContents
      val text = try scala.io.Source.fromInputStream(stream, "UTF-8").mkString("") finally stream.close()
      KIVParser.parse(text, file, true)
    } catch {
      case e: CoreException =>
        ()
    } finally {
      monitor.worked(1)
    }
  }

  override def clean(monitor: IProgressMonitor): Unit = {
    Marker.deleteMarkers(getProject, Marker.ERROR_MARKER_ID)
    Marker.deleteMarkers(getProject, Marker.TEXT_MARKER_ID)
  }

  /**
   * Runs a worklist in which each rebuilt spec puts its subSpecs at the front, and the done set
   * stops repeats; with A mapped to [B], A is rebuilt, the list becomes [B, B], and B is rebuilt
   * once, then skipped.
   */
  private def buildAll(model: ProjectModel, specs: Map[String, IFile], monitor: IProgressMonitor) = {
    var todo = specs.keys.toList
    var done = Set[String]()

    while (!todo.isEmpty) {
      val name = todo.head
      if (!done.contains(name) && specs.contains(name)) {
        rebuildFile(specs(name), monitor)
        todo = model.subSpecs.getOrElse(name, Nil) ++ todo.tail
        done += name
      } else {
        todo = todo.tail
      }
    }
  }

  override def build(kind: Int, args: JMap[String, String], monitor: IProgressMonitor): Array[IProject] = {
    try {
      // Only FULL_BUILD and CLEAN_BUILD force collecting every file; any other kind reads the
      // delta unless the model reports needsFullBuild.
      val full = kind match {
        case IncrementalProjectBuilder.FULL_BUILD => true
        case IncrementalProjectBuilder.CLEAN_BUILD => true
        case _ => false
      }
      val project = getProject
      val specsPath = new Path(ResourceProperties.SPECS)
      val model = ResourceProperties.toResourceProperties(project).projectModel

      val files = if (!full & !model.needsFullBuild) FileList.collectDelta(getDelta(project).findMember(specsPath))
      else FileList.collect(project.getFolder(specsPath))

      val kivfiles = files.filter(_.getName.endsWith(".utf8"))
      val changed = kivfiles.map(ResourceProperties.toResourceProperties(_).specName)

      monitor.beginTask("build project " + project.getName, kivfiles.size)
      Console.debug.println("build project", project.getName)

      val subspecs = model.subSpecs
      val graph = new MultiGraph[String, DefaultEdge]()

      // Changed names are added even if subSpecs lacks them, so a spec with no recorded relations
      // is still rebuilt.
      val nodes = subspecs.keySet ++ changed

      // Each entry maps a spec to a list, and every listed spec yields one edge from itself to
      // that key.
      val edges = subspecs.flatMap(x => x match {
        case (sup, subs) => subs.map(new DefaultEdge(_, sup))
      })

      nodes.foreach(graph.add)
      edges.foreach(graph.add)

      // only rebuild specifications that depend on a changed one
      val reachable = graph.reachableNodes(changed)
      val unreachable = nodes -- reachable
      graph.removeNodes(unreachable)
      // If sorting throws, the reachable set is used in its own order so the build still goes
      // ahead.
      val sorted = try {
        graph.topological_sort
      } catch {
        case _: Exception => reachable
      }
      for (spec <- sorted) {
        if (!monitor.isCanceled) {
          rebuildFile(ResourceLookup.specFile(spec, project), monitor)
          rebuildFile(ResourceLookup.seqFile(spec, project), monitor)
        }
      }

      monitor.done
    } catch {
      case e: Exception =>
        Console.error.println("build project", getProject.getName, "failed")
        Console.error.printShort(e)
    }

    null
  }
}
