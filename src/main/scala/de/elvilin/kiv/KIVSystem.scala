/*
 * Starts the KIV prover either on a new thread in this JVM or as a separate JVM process, chosen by
 * Settings.isForkRequired, with "-expert" put first when expert mode is on. The in-thread path
 * runs kivMain, which sets global properties, starts a jkiv.KIVSystem thread and hands Cosi either
 * no project or the first project path. The forked path builds a classpath from plugin jars,
 * starts java with the configured stack and heap sizes and KIVHOME set, and copies its output and
 * error lines to the debug console. The fields running, thread and process hold the state of the
 * current launch.
 */
package de.elvilin.kiv

import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.ui.{Console, MessageWindow}
import jkiv.GlobalProperties
import kiv.util.Exiterror
import org.eclipse.core.resources.IProject
import org.eclipse.core.runtime.Path
import org.eclipse.core.runtime.Platform

import java.io._

object KIVSystem {
  
  val SCALA_V20_PLUGIN_ID = "org.scala-lang.scala-library"
  val SCALA_V20_PARSER_PLUGIN_ID = "org.scala-lang.modules.scala-parser-combinators"
  val KIV_PLUGIN_ID = "kiv"
  val KODKOD_PLUGIN_ID = "kodkod.plugin"
  val JGRAPHX_PLUGIN_ID = "jgraphx.plugin"
  val CVC4_PLUGIN_ID = "cvc4.plugin"
  val Z3_PLUGIN_ID = "z3.plugin"
  val LIBRARY_PLUGIN_ID = "kiv.lib.basic"

  /**
   * Set only by the in-process thread while kivMain runs; launchProcess leaves it unchanged.
   */
  var running = false

  /**
   * Each StreamRedirection sets this to null when its stream ends, so it is cleared once either
   * output or error closes.
   */
  var process: Process = _

  var thread: Thread = _

  /**
   * Locking out for each line keeps lines from the two redirectors of one process from mixing.
   */
  class StreamRedirection(private var in: InputStream, private var out: Console.Output) extends Thread {
    override def run(): Unit = {
      // Each stream has its own flag, so the end of one does not cut off the other.
      var reading = true
      try {      
        val reader = new BufferedReader(new InputStreamReader(this.in))
        var line: String = null
      
        while(reading) {
  	      line = reader.readLine()
	        if (line == null) {
	          reading = false
          } else {
	          out.synchronized {
	            out.println(line)
              out.flush()
            }
          }
        }
      } catch {
        // A read failure is only printed, and process is still cleared below.
        case e: Exception => e.printStackTrace()
      }
      process = null
    }
  }

  def launch(args: String*): Unit = {
	  // For example, workon on a project at /p in expert mode yields the arguments "-expert",
	  // "/p".
	  val options = if (Settings.isExpertMode) List("-expert") else Nil
    if (Settings.isForkRequired) {
      launchProcess(options ++ args : _*)
    } else {
      launchThread(options ++ args : _*)
    }
  }

  def workon(project: IProject): Unit = {
	  val location = project.projectLocation
    val osPath = location.toOSString
    
    if (!location.toFile.exists()) {
      MessageWindow.showMessage_OK("Directory Error", "Directory \""+osPath+"\" does not exist!")
    } else {
		  launch(osPath)
    }
  }
  
  def startkiv(): Unit = launch()

  /**
   * "-expert" in any position turns on expert mode, and every other argument counts as a project
   * path.
   */
  private def kivMain(args: Array[String]): Unit = {
    val expert = args.contains("-expert")
    val projects = args.filterNot(_ == "-expert")
    GlobalProperties.initStatic(expert)
    
    new Thread(new jkiv.KIVSystem(Thread.currentThread())).start();
        
    try {        
      // With no project Cosi starts without one; otherwise projects(0) is the project to select.
      if (projects.isEmpty) {
        kiv.kivstate.Cosi.start()
      } else {
        kiv.kivstate.Cosi.kiv_select_project(projects(0))
      }
    } catch {
      case ex: Throwable => 
        // The throwable equal to Exiterror is swallowed as a normal exit; any other one is
        // rethrown, and launchThread catches it only if it is an Exception.
        if (!Exiterror.equals(ex))
          throw ex
    }
  }
  
  private def launchThread(args: String*): Unit = {
    thread = new Thread() {
			override def run(): Unit = {
				running = true
				Console.out.println("Starting KIV thread...")
				thread = this
				try {
					kivMain(args.toArray)
				} catch {
					case ex: Exception => ex.printStackTrace()
				}
        // Cleared after kivMain returns or fails, so a later launch starts from an empty state.
        thread = null
        running = false
				Console.out.println("KIV thread terminated.")
			}
		};
		thread.start()
  }
  
  def pluginJar(plugin: String, file: String): String = {
      val path = ResourceLookup.pluginPath(plugin)
      // Unlike optionalPluginFile, a null plugin path is not checked here.
      val jar = path append file
      jar.toOSString()
    }
  
  private def optionalPluginFile(plugin: String, file: String): Option[String] = {
    val path = ResourceLookup.pluginPath(plugin)
      // Yields None when the plugin path cannot be found.
      if (path==null) None: Option[String] else Some(path append file toOSString)
  }
  
  def scalaLibraryJar(): String = {
    val scalaBundle = Platform.getBundle(SCALA_V20_PLUGIN_ID)
    org.eclipse.core.runtime.FileLocator.getBundleFile(scalaBundle).getPath()
  }
  
  private def scalaParserLibraryJar: String = {
    val scalaBundle = Platform.getBundle(SCALA_V20_PARSER_PLUGIN_ID)
    org.eclipse.core.runtime.FileLocator.getBundleFile(scalaBundle).getPath()
  }

  private def launchProcess(args: String*): Unit = {
      val jars = scalaLibraryJar ::
        scalaParserLibraryJar ::
        pluginJar(KODKOD_PLUGIN_ID, "kodkod.jar") ::
        pluginJar(KODKOD_PLUGIN_ID, "org.sat4j.core.jar") ::
        pluginJar(JGRAPHX_PLUGIN_ID, "jgraphx.jar") ::
        pluginJar(CVC4_PLUGIN_ID, "CVC4.jar") ::
        pluginJar(Z3_PLUGIN_ID, "com.microsoft.z3.jar") ::
        pluginJar(KIV_PLUGIN_ID, "lib/scala-collection-compat_2.12-2.6.0.jar") ::
        pluginJar(KIV_PLUGIN_ID, "kiv.jar") :: Nil
      
      val kivHome = Settings.kivHome
      // For example, on Unix the jars are joined as a:b:c.
      val classpath = jars.mkString(File.pathSeparator)

			val javaCommand: Array[String] = Array(java.toOSString(), "-Xss" + Settings.stacksize, "-Xmx" + Settings.heapsize,
			    "-classpath", classpath, "Main")

			val kivCommand: Array[String] = javaCommand ++ args
      // The quotes only go into the log line; the process receives kivCommand without them.
      val escapedKivCommand = kivCommand.map(s=>"\""+s+"\"")

      Console.debug.println("Running: " + escapedKivCommand.mkString(" ") + ", KIVHOME=\"" + kivHome + "\"");

      val builder = new ProcessBuilder(kivCommand:_*)
      builder.environment().put("KIVHOME", kivHome)

      process = builder.start()

      // Hookup redirect streams, start redirecting
			new StreamRedirection(process.getInputStream(), Console.debug).start()
			new StreamRedirection(process.getErrorStream(), Console.debug).start()
  }

  /**
   * The java executable of the running JVM, under java.home/bin.
   */
  def java = new Path(System.getProperty("java.home")) append "bin" append "java"
}
