// Stand-in for the KIV system: a plain stand-in of the KIV GUI process. It selects the project it is
// given, tells the editor server over RMI, prints every file change the editor reports and lives
// until the editor server stops answering.
package kiv.kivstate

import java.io.File
import java.rmi.registry.LocateRegistry
import java.rmi.server.UnicastRemoteObject
import java.net.InetAddress
import kiv.editor.{EditorServer, EditorServerConfig, KivCallback}

object Cosi {
  class Callback extends UnicastRemoteObject with KivCallback {
    def fileChange(files: List[String]): Unit = println("KIV: files changed: " + files.mkString(", "))
  }

  @volatile var project: Option[kiv.project.Devgraph] = None

  private def server: EditorServer =
    LocateRegistry.getRegistry(InetAddress.getLoopbackAddress.getHostAddress, EditorServerConfig.RMI_REGISTRY_PORT)
      .lookup(EditorServerConfig.RMI_NAME).asInstanceOf[EditorServer]

  def start(): Unit = { project = None; run() }

  private def run(): Unit = {
    println("KIV: started")
    val callback = new Callback
    val editor = server
    editor.registerCallback(callback)
    for (p <- project) editor.updateDevgraph(new File(p.projectdir, "devgraph").getPath)
    try while (true) { Thread.sleep(1000); server } catch { case e: Exception => println("KIV: editor server gone") }
    UnicastRemoteObject.unexportObject(callback, true)
  }

  def kiv_select_project(projectDir: String): Unit = {
    val dvg = kiv.fileio.file.load_obj(None, new File(projectDir, "devgraph").getPath).asInstanceOf[kiv.project.Devgraph]
    println("KIV: selected project " + projectDir + " with " + dvg.devunits.map(_.unitname.name).mkString(", "))
    project = Some(dvg)
    run()
  }
}
