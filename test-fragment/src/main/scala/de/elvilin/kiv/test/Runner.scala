package de.elvilin.kiv.test

import java.io.PrintWriter
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.swt.widgets.Display
import org.eclipse.ui.{IStartup, PlatformUI}

/**
 * Runs each public method test* of the classes below once every startup extension has run, prints
 * "N passed, N failed", writes that line to the file named by the property kiv.test.result, closes
 * the editors without saving and closes the workbench.
 */
class Runner extends IStartup {
  val classes: List[Class[_]] = List(classOf[StartupTest], classOf[BuilderTest], classOf[DevgraphWatchTest], classOf[ViewsTest],
    classOf[WizardsTest], classOf[DeleteTest], classOf[PagesTest], classOf[EditorTest], classOf[KIVProcessTest], classOf[RenameTest])

  override def earlyStartup(): Unit = new Thread(() => {
    Job.getJobManager.join("earlyStartup", null) // the workbench's family of startup jobs
    val results = for (c <- classes; m <- c.getMethods.toList if m.getName.startsWith("test")) yield
      try { m.invoke(c.getDeclaredConstructor().newInstance()); true } catch {
        case e: Throwable =>
          println("FAILED " + c.getName + "." + m.getName)
          Option(e.getCause).getOrElse(e).printStackTrace(System.out)
          false
      }
    val line = results.count(ok => ok) + " passed, " + results.count(ok => !ok) + " failed"
    println(line)
    Option(System.getProperty("kiv.test.result")).foreach { f => val w = new PrintWriter(f); w.println(line); w.close() }
    Display.getDefault.asyncExec { () =>
      PlatformUI.getWorkbench.getWorkbenchWindows.flatMap(_.getPages).foreach(_.closeAllEditors(false))
      PlatformUI.getWorkbench.close()
    }
  }).start()
}

object Runner {
  /** Runs f on the UI thread, for the parts of a test that need it. */
  def ui[T](f: => T): T = { var r: Option[T] = None; Display.getDefault.syncExec(() => r = Some(f)); r.get }
}
