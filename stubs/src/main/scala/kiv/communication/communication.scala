// Stand-in for the KIV system: the events and commands between KIV and its user interface.
package kiv.communication

trait Event extends Serializable
case class SystemStateEvent(state: String) extends Event
case class WriteStatusEvent(status: String) extends Event
case class TextEvent(text: String) extends Event

trait Command
trait WaitableCommand extends Command
