// Stand-in for the KIV system: the Java side of KIV's user interface.
package jkiv

object GlobalProperties {
  @volatile var expert = false
  def initStatic(expert: Boolean): Unit = { this.expert = expert; println("KIV: expert mode " + expert) }
}

/** The user interface thread of KIV; it ends when KIV's main thread ends. */
class KIVSystem(kivMainThread: Thread) extends Runnable {
  def run(): Unit = kivMainThread.join()
}
