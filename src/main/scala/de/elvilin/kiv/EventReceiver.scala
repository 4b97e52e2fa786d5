/*
 * Acts as a queue sink for events, printing each offered event to the debug console and keeping
 * nothing.
 */
package de.elvilin.kiv

import java.util
import kiv.communication.Event
import de.elvilin.kiv.ui.Console

class EventReceiver extends util.AbstractQueue[Event] {
  override def offer(e: Event): Boolean = {
    Console.debug.println(s"Event Message: $e")
    // Returning true tells callers the event was accepted.
    true
  }

  override def iterator(): util.Iterator[Event] = ???

  override def peek(): Event = ???

  override def poll(): Event = ???

  override def size(): Int = ???
}
