// Stand-in for the KIV system: the interface through which KIV talks to its user interface.
package kiv.gui

import kiv.communication.{Command, Event, WaitableCommand}
import scala.reflect.ClassTag

trait jkivDialogInterface {
  def jkiv_send_scala(event: Event): Unit
  def jkiv_wait_for_command[T >: Null <: WaitableCommand]()(implicit t: ClassTag[T]): T
  def jkiv_read_command(): Command
}

object dialogFactory {
  @volatile private var dialog: jkivDialogInterface = null
  def setDialog(d: jkivDialogInterface): Unit = dialog = d
  def getDialog: jkivDialogInterface = dialog
}
