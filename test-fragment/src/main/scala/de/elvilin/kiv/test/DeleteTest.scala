/*
 * Runs the delete command on a project selected in the navigator, answers its confirmation from a
 * timer and waits until the project has left the workspace.
 */
package de.elvilin.kiv.test

import de.elvilin.kiv.ui.navigator.Navigator
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Display, Event}
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.handlers.IHandlerService
import Projects._

class DeleteTest {
  /** Delete KIV Project on the project selected in the navigator, confirmed with OK, removes it from the workspace. */
  def testDelete(): Unit = {
    val p = imported("deleted")
    val dir = p.getLocation.toFile
    Runner.ui {
      val window = PlatformUI.getWorkbench.getActiveWorkbenchWindow
      val page = PlatformUI.getWorkbench.showPerspective("de.elvilin.kiv.ui.perspective", window)
      val navigator = page.showView(Navigator.NAVIGATOR_VIEW_ID).asInstanceOf[Navigator]
      navigator.selectReveal(new StructuredSelection(p))
      val display = Display.getCurrent
      // Searches the shells other than the workbench window for a button labelled OK and clicks it
      // with a Selection event; while none is found yet, it retries every 200 ms.
      def confirm(): Unit = display.getShells.filter(_ != window.getShell).flatMap(controls(_))
        .collectFirst { case b: Button if b.getText == "OK" => b } match {
          case Some(ok) => ok.notifyListeners(SWT.Selection, new Event)
          case None => display.timerExec(200, () => confirm())
        }
      // Armed before executeCommand so the polling is already running when the confirmation
      // appears.
      display.timerExec(200, () => confirm())
      window.getService(classOf[IHandlerService]).executeCommand("de.elvilin.kiv.ui.commands.delete", null: Event)
    }
    waitFor(!p.exists())
    assert(new java.io.File(dir, "devgraph").exists) // the contents on disk stay
  }
}
