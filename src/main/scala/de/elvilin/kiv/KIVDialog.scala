package de.elvilin.kiv

import kiv.communication.{Command, Event, SystemStateEvent, WaitableCommand, WriteStatusEvent}
import kiv.gui.jkivDialogInterface

import scala.reflect.ClassTag

/**
  * Implementation for the KIV --> IDE communication interface.
  *
  * KIV uses a ScalaGUI interface as well, so only IDE-related communication is handled here.
  */
object KIVDialog extends jkivDialogInterface {
  /**
    * Handle a KIV event. It is up to the IDE to react appropriately to that event.
    * @param event The event sent by KIV.
    */
  override def jkiv_send_scala(event: Event): Unit = event match {
    // Only these two event kinds are accepted, and both are ignored for now.
    case _: SystemStateEvent => ()
    case _: WriteStatusEvent => ()   // TODO:  reroute event to GUI ?
    // Any other event is an unexpected call from KIV and fails loudly instead of being dropped.
    case _                   => throw new RuntimeException(s"KIV Error: send_event($event) called")
  }
  /**
    * Wait for a command that has been scheduled by the IDE.
    * @tparam T The type of the command encoded in a superclass of WaitableCommand.
    * @return The scheduled command (class cast to T)
    */
  override def jkiv_wait_for_command[T >:Null <:WaitableCommand]()(implicit t: ClassTag[T]): T = throw new RuntimeException("KIV Error: wait_for_command called")
  /**
    * Read a command that has been schedule by the IDE, or return Nil if no such command exists.
    * @return A command that has been scheduled by the IDE or nil
    */
  override def jkiv_read_command(): Command = throw new RuntimeException("KIV Error: read_command called")
}
