/*
 * Routes plugin text output into one named Eclipse message console, which three colored streams
 * for normal output, debug and errors all share. findConsole reuses a console with the matching
 * name or registers a new one, so every stream and showConsole address the same console. Each
 * stream reads its on/off switch from a boolean preference when it is built. It follows later
 * changes through a property listener and drops all text while switched off.
 */
package de.elvilin.kiv.ui

import java.io.PrintWriter
import java.io.OutputStream;
import org.eclipse.ui.console.MessageConsole
import org.eclipse.ui.console.ConsolePlugin
import de.elvilin.kiv.Settings
import org.eclipse.ui.console.IConsoleView
import org.eclipse.ui.console.IConsoleConstants
import org.eclipse.ui.PartInitException
import de.elvilin.kiv.resources.ResourceLookup
import org.eclipse.swt.graphics.Color
import de.elvilin.kiv.KIVPlugin
import org.eclipse.jface.util.IPropertyChangeListener
import org.eclipse.jface.util.PropertyChangeEvent
import de.elvilin.kiv.resources.Colors

object Console {
  
  abstract class Output extends OutputStream {
    def println(args: AnyRef*)
    
    /**
     * Prints only the message, or a fixed placeholder when the message is null, then the top stack
     * frame if there is one.
     */
    def printShort(e : Exception) {
      val trace = e.getStackTrace
      val message = e.getMessage;
      if (message == null)
        println("exception without a message");
      else 
        println(message) 
      if (!trace.isEmpty)
        println(trace.head);
    }

    def print(e : Throwable) {
      // This PrintWriter buffers internally, so the flush is what actually pushes the trace into
      // this stream.
      val printWriter = new PrintWriter(this);     
      e.printStackTrace(printWriter);
      printWriter.flush()
    }
    
  }
  
  val CONSOLE_NAME = "KIV Console";

  private def findConsole(name: String): MessageConsole = {
    val plugin = ConsolePlugin.getDefault();
    val conMan = plugin.getConsoleManager();
    val existing = conMan.getConsoles();
    // The return inside the partial function exits findConsole with the first console whose name
    // matches, and collectFirst's own result is discarded.
    existing.collectFirst {
      case console: MessageConsole if console.getName == name =>
        return console;
    }
    //no console found, so create a new one
    val myConsole = new MessageConsole(name, null);
    conMan.addConsoles(Array(myConsole));
    myConsole;
  }
  
  def showConsole() {
    try {
    val mc = findConsole(CONSOLE_NAME);
    val page = ResourceLookup.activePage();
    val id = IConsoleConstants.ID_CONSOLE_VIEW;
    val view = page.showView(id).asInstanceOf[IConsoleView];
    view.display(mc);
    } catch {
      // If the view fails to open, the error is ignored and the console stays hidden.
      case e: PartInitException =>
      
    }
  }

  // Output stream into the shared console that is switched on and off by the
  // boolean preference named by name
  class WrappedMessageConsoleOutputStream(name: String, console: MessageConsole, color: Color) extends Output with IPropertyChangeListener {
    
    
    val preferences = KIVPlugin.getDefault.getPreferenceStore
    // Registered here so that toggling the preference turns this stream on or off while the plugin
    // runs.
    preferences.addPropertyChangeListener(this)
      
    val stream = console.newMessageStream;
    var enabled = preferences.getBoolean(name) 
    stream.setColor(color)
    
    def println(args: AnyRef*) {
      if (!enabled)
        return;
      var first = true;
      for (arg <- args) {
        if (!first)
          stream.print(" ");

        stream.print(arg.toString);
        first = false;
      }
      stream.println();
    }
    
    override def propertyChange(event : PropertyChangeEvent) {
      val property = event.getProperty
      if (property == name) {
        val value = event.getNewValue
        // A null or non-Boolean new value disables the stream.
        enabled = value.isInstanceOf[Boolean] && value.asInstanceOf[Boolean]
      }
    }

    /**
     * Both byte paths obey the same switch, so stack traces written through print are suppressed
     * too.
     */
    def write(b: Int) = if (enabled) stream.write(b)
    override def write(b: Array[Byte], off: Int, len: Int) = if (enabled) stream.write(b, off, len)

  }

  private def newStream(name: String, color: Color): Output = {
    val mc = findConsole(CONSOLE_NAME);
    new WrappedMessageConsoleOutputStream(name, mc, color);
  }

  /**
   * Each stream has its own preference key and color but writes into the same console.
   */
  val out = newStream(Settings.CONSOLE_OUT, Colors.BLACK);

  val debug = newStream(Settings.CONSOLE_DEBUG, Colors.GREEN);

  val error = newStream(Settings.CONSOLE_ERROR, Colors.RED);
}
