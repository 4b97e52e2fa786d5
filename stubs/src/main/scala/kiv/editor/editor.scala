// Stand-in for the KIV system: the RMI interfaces between KIV and the editor.
package kiv.editor

import java.rmi.{Remote, RemoteException}

object EditorServerConfig {
  /** The port of the RMI registry on this machine; the system property kiv.editor.port sets another. A KIV
    * process that the editor forks gets no -D options, but it inherits the editor's environment, so it
    * reads the property from the -Dkiv.editor.port=N that the variable JAVA_OPTS gave the editor. */
  val RMI_REGISTRY_PORT: Int = Integer.getInteger("kiv.editor.port",
    """-Dkiv\.editor\.port=(\d+)""".r.findFirstMatchIn(sys.env.getOrElse("JAVA_OPTS", "")).fold(1099)(_.group(1).toInt))
  val RMI_NAME: String = "KIVEditorServer"
}

/** The editor's side, called by KIV. */
trait EditorServer extends Remote {
  @throws[RemoteException] def openEditor(filename: String): Unit
  @throws[RemoteException] def openTheorem(file: String, name: String): Unit
  @throws[RemoteException] def updateDevgraph(filename: String): Unit
  @throws[RemoteException] def gotoDefinition(filename: String, op: kiv.expr.Op): Unit
  @throws[RemoteException] def registerCallback(cb: KivCallback): Unit
  @throws[RemoteException] def unregisterCallback(cb: KivCallback): Unit
}

/** KIV's side, called by the editor. */
trait KivCallback extends Remote {
  @throws[RemoteException] def fileChange(files: List[String]): Unit
}
