/*
 * Runs a project conversion in a background job. execute takes the first element of the active
 * page's selection. If that element is a resource, it schedules a Job that passes the resource's
 * project to the subclass's convert. The lemmabase variant calls a converter on the project's
 * location path. The V6 variant runs a converter jar as a separate Java process and waits for it.
 * Only when that process exits with code 0 does it clear the old-project flag and error markers
 * and refresh the project.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.AbstractHandler
import org.eclipse.core.commands.ExecutionEvent
import org.eclipse.jface.viewers.IStructuredSelection
import org.eclipse.core.resources.IProject
import java.io.File
import de.elvilin.kiv.KIVSystem
import org.eclipse.core.resources.IResource
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.core.runtime.IStatus
import org.eclipse.core.runtime.Status
import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.ui.Console
import scala.collection.JavaConversions

abstract class ConversionHandler extends AbstractHandler {

	/**
	 * Runs on the job's worker thread, and the status it returns becomes the job's result.
	 */
	def convert(monitor : IProgressMonitor, project : IProject) : IStatus

	override def execute(event: ExecutionEvent) = {
		val page = ResourceLookup.activePage()
		val selection = page.getSelection

		selection match {
			case structured : IStructuredSelection =>
				val selectedObject = structured.getFirstElement

				selectedObject match {
					// Any resource works, including a file or folder, because only its enclosing
					// project is converted.
					case resource : IResource =>
						val project = resource.getProject
						val conversionJob = new Job("Opening project in KIV: " + project.getName()){
							override def run(monitor: IProgressMonitor) : IStatus = {
								convert(monitor, project)
							}}
						// schedule returns at once, so execute returns null before convert has
						// run.
						conversionJob.schedule
					case _ =>
				}
			case _ =>
		}

		null
	}
}

class LemmabaseConversionHandler extends ConversionHandler {
	override def convert(monitor : IProgressMonitor, project : IProject) : IStatus = {
		Console.debug.println("convert lemmabase for", project.getName)
		// The converter gets the OS path string with a slash appended, so a project at /ws/p is
		// passed as /ws/p/.
		val location = project
						.projectLocation
						.toOSString() + "/"
		
		kiv.lemmabase.LemmabaseConverter.convertproject(location)
		
		// OK is returned whatever the converter did, because its outcome is not inspected here.
		return Status.OK_STATUS
	}
}

class V6ConversionHandler extends ConversionHandler {
	override def convert(monitor : IProgressMonitor, project : IProject) : IStatus = {
		// Declares one unit of work, which is closed by done only after the process exits.
		monitor.beginTask("Converting project " + project.getName, 1)

		val jars = List(
				KIVSystem.scalaLibraryJar(),
				KIVSystem.pluginJar(KIVSystem.KIV_PLUGIN_ID, "kiv6-converter.jar"))

		// Builds the command "java -classpath <scala library><sep><converter jar> Main <project
		// location>", joining the jars with the platform path separator (":" on Unix, ";" on
		// Windows).
		val commands = List(
				KIVSystem.java.toOSString(),
				"-classpath",
				jars.mkString(File.pathSeparator),
				"Main",
				project
				.projectLocation
				.toOSString())

		Console.debug.println("starting conversion: " + commands.mkString(" "))

		val process = new ProcessBuilder(JavaConversions.seqAsJavaList(commands))
		.start()

		// Both output streams are drained into the debug console on their own threads, so the
		// child cannot block on a full pipe and keep waitFor from returning.
		new KIVSystem.StreamRedirection(process.getInputStream(), Console.debug).start()
		new KIVSystem.StreamRedirection(process.getErrorStream(), Console.debug).start()

		// Blocks the job thread until the converter exits.
		val exitCode = process.waitFor()
		
		monitor.done()
		// A non-zero exit returns an error status and leaves the old-project flag, markers and
		// workspace untouched.
		if (exitCode != 0)
			return new Status(IStatus.ERROR, de.elvilin.kiv.KIVPlugin.PLUGIN_ID, "Converting project " + project.getName + " failed with exit code " + exitCode)

		// Runs only after the converter has finished successfully: the old-project flag and error
		// markers are reset, then the refresh lets the workspace see the converted files.
		project.projectModel.isOldProject = None
		de.elvilin.kiv.resources.Marker.deleteMarkers(project, de.elvilin.kiv.resources.Marker.ERROR_MARKER_ID)
		project.refreshLocal(IResource.DEPTH_INFINITE, monitor)

		return Status.OK_STATUS
	}
}
