/*
 * Sends each value to every function in the observers set.
 */
package de.elvilin.kiv

trait Observable[A] {

  var observers: Set[ A => Unit] = Set()

  def notify(a: A): Unit = observers.foreach { o => o(a) }
  
}
