/*
 * Shows modal JFace message dialogs from any thread by running them synchronously on the SWT
 * display thread, so the caller waits until the user closes the dialog. Both dialogs are parented
 * on the workbench's modal dialog shell.
 */
package de.elvilin.kiv.ui

import org.eclipse.ui.PlatformUI
import org.eclipse.jface.dialogs.MessageDialog
import org.eclipse.swt.widgets.Display
import java.util.concurrent.FutureTask
import java.util.concurrent.Callable

object MessageWindow {
  
  def showMessage_OK(title: String, message : String) : Unit = {
    Display.getDefault().syncExec(new Runnable() {
      override def run() : Unit = {
        val shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell()
        val dialog = new MessageDialog(shell, title, null, message, MessageDialog.ERROR, Array("OK"), 0)
        dialog.open()
      }
    })
  }

  
  def showMessage_YES_NO(title: String, message : String) : Int = {
    // FutureTask is a Runnable, so syncExec can run it on the UI thread, and get() then hands back
    // open()'s result: 0 for No, 1 for Yes.
    val future = new FutureTask[Int](new Callable[Int](){
      override def call() = {
        val shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell()
        val dialog = new MessageDialog(shell, title, null, message, MessageDialog.QUESTION, Array("No", "Yes"), 0)
        dialog.open()
      }
    })
    Display.getDefault().syncExec(future)
    future.get()
  }
  
}
