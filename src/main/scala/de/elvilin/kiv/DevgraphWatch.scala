package de.elvilin.kiv

import kiv.fileio.file
import kiv.project.Devgraph

import org.eclipse.core.resources.IFile
import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IResourceDelta
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.core.resources.refresh.IRefreshMonitor
import org.eclipse.core.resources.refresh.IRefreshResult
import org.eclipse.core.resources.refresh.RefreshProvider
import org.eclipse.core.resources.IResourceChangeEvent
import org.eclipse.core.resources.IResourceChangeListener
import org.eclipse.core.runtime.CoreException
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Path
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.resources.IResource
import org.eclipse.core.runtime.Status

import de.elvilin.kiv.project.Nature
import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.resources.ResourceProperties
import de.elvilin.kiv.ui.Console

/**
 * Keeps each KIV project's devgraph file polled for changes made outside Eclipse, and reloads the
 * project model when that file shows up in a workspace delta.
 */
class DevgraphWatch extends RefreshProvider with IResourceChangeListener {

	/**
	 * Make sure that `devgraph' in `project' is refreshed if changed outside Eclipse.
	 *
	 */
	private def addWatch(project: IProject, devgraph: IFile) {
		try {
			if (!(project hasNature Nature.NATURE_ID))
				return // don't add watch for non-kiv project
		} catch { case e: CoreException => return } // project doesn't exist?

		if (devgraph eq null)
			return // no devgraph => nothing to watch for 

		// addWatch runs from both start() and project ADDED/OPEN deltas, so this check stops a
		// second polling monitor from being installed on the same file.
		if ((devgraph hasMonitor))
			return // we already have a monitor
		
		// The refresh result is passed as null and installMonitor ignores it, so every watched
		// devgraph gets a polling monitor.
		val monitor = installMonitor(devgraph, null) // touch on change
		if (monitor eq null)
			return // no monitor?!
		         
		// The monitor is stored on the file so that removeWatch can find it and unregister it
		// later.
		devgraph setMonitor monitor

		// touch the devgraph to force a refresh, run in a job
		val job = new Job("touch" + devgraph.getFullPath) {
			def run(monitor: IProgressMonitor): IStatus = {
				try {
					devgraph.touch(monitor)
				} catch {
					case e: CoreException => Console.error.println("touch on", devgraph.getFullPath, "failed:", e.getMessage)
				}
				Status.OK_STATUS
			}
		}
		job schedule

		Console.debug.println("installing devgraph watch for project", project.getName)
	}

	/**
	 * unregister the devgraph watch of a project
	 */
	private def removeWatch(project : IProject, devgraph : IFile) {
		try {
			if (!(project hasNature Nature.NATURE_ID))
				return // never added watch to begin with
		} catch { case e: CoreException => return } // project doesn't exist? 

		if (devgraph eq null)
			return // never added watch without devgraph to begin with
		
		// unsetMonitor hands back the stored monitor and clears it, so a second removeWatch finds
		// null and stops here.
		val monitor = devgraph.unsetMonitor
		if (monitor eq null)
			return // no monitor installed
		
		monitor unmonitor devgraph

		Console.debug.println("removing devgraph watch for project", project.getName)
	}
	
	/**
	 * Update watches on projects and their settings
	 */
	private def fixWatch(delta : IResourceDelta, project : IProject, devgraph : IFile) {
		val kinds = delta.getKind
		val flags = delta.getFlags

		// ADDED and REMOVED take precedence, so the OPEN flag is only looked at for changed
		// projects.
		if ((kinds & IResourceDelta.ADDED) != 0) {
			addWatch(project, devgraph)
		} else if ((kinds & IResourceDelta.REMOVED) != 0) {
			removeWatch(project, devgraph)
		} else if ((flags & IResourceDelta.OPEN) != 0) {
			// only add/remove devgraph watch when
			// project is opened/closed
			if (project.isOpen)
				addWatch(project, devgraph)
			else
				removeWatch(project, devgraph)
		}
	}

	def reloadDevgraph(project : IProject, path : String) {
		val model = project.projectModel
		
		try {
			// A failed cast or load is caught below, and the model keeps its previous devgraph.
			val dvg : Devgraph = file.load_obj(None, path).asInstanceOf[Devgraph]
			model.devgraph = dvg
			Console.debug.println("reloaded devgraph for project", project.getName)
		} catch {
			case e: Exception =>
				Console.error.println("failed to reload devgraph for project ", project.getName, ": ", e.getMessage)
		}
	}

	/**
	 * Check whether the devgraph was changed by a process other than Eclipse
	 */
	def maybeReloadDevgraph(delta: IResourceDelta, project : IProject, file : IFile) {
		// When the devgraph is deleted nothing is reloaded, and the model keeps the last loaded
		// devgraph.
		if (!file.exists())
			return // not much to reload if there is no file on disk
		
		// The devgraph counts as changed if its project-relative path appears anywhere in this
		// project's delta.
		val unsync = (delta findMember new Path(ResourceProperties.DEVGRAPH)) != null
		if (unsync == false)
			return

		val path = file.getLocation.toOSString
		reloadDevgraph(project, path)
	}
	
	override def resourceChanged(event : IResourceChangeEvent) {
		// We only care if the devgraph for our projects is modified.
		
		val delta = event.getDelta
		if (delta eq null)
			return 
		
		// The root delta's direct children are projects, so only one level is walked.
		for (child <- delta.getAffectedChildren()) {
			child.getResource match {
				case (project : IProject) =>
					try {
						// hasNature throws CoreException for a closed or missing project, and such
						// a project is skipped here.
						if (project hasNature Nature.NATURE_ID) {
							val devgraph = project.devgraphFile
							if (devgraph ne null) { // nothing to do without a devgraph
								fixWatch(child, project, devgraph)
								maybeReloadDevgraph(child, project, devgraph)
							}
						}
					} catch { case e: CoreException => Unit }
				// no other resource kinds expected right now (no folder or file)
			}
		}
	}

	def start() {
		// set up change listener
		ResourcesPlugin.getWorkspace addResourceChangeListener this

		// set up watches
		for (project <- ResourcesPlugin.getWorkspace.getRoot.getProjects) {
			val devgraph = project.devgraphFile
			addWatch(project, devgraph);
		}
	}

	def stop() {
		// remove change listener
		val workspace = ResourcesPlugin.getWorkspace 
		
		// remove watches
		for (project <- workspace.getRoot.getProjects) {
			val devgraph = project.devgraphFile
			removeWatch(project, devgraph);
		}
		
		// The listener is removed only after every watch has been removed.
		workspace removeResourceChangeListener this
	}

	override def installMonitor(resource: IResource, result : IRefreshResult): IRefreshMonitor = {
		return createPollingMonitor(resource)
	}
}
