package de.elvilin.kiv.test

import java.net.InetAddress
import java.rmi.registry.LocateRegistry
import kiv.editor.EditorServerConfig
import org.eclipse.core.runtime.preferences.InstanceScope

class StartupTest {
  /** KIVPlugin.earlyStartup has bound the editor server and turned on workspace refresh. */
  def testEarlyStartup(): Unit = {
    val host = InetAddress.getLoopbackAddress // the registry listens here only
    val registry = LocateRegistry.getRegistry(host.getHostAddress, EditorServerConfig.RMI_REGISTRY_PORT)
    assert(registry.list.contains(EditorServerConfig.RMI_NAME), registry.list.toList)
    assert(InstanceScope.INSTANCE.getNode("org.eclipse.core.resources").getBoolean("refresh.enabled", false))
  }
}
