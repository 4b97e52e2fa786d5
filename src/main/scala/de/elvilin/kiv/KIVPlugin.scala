package de.elvilin.kiv

import kiv.gui.dialogFactory

import org.eclipse.core.runtime.preferences.InstanceScope
import org.eclipse.ui.plugin.AbstractUIPlugin
import org.eclipse.ui.IStartup
import org.osgi.framework.BundleContext

class KIVPlugin extends AbstractUIPlugin with IStartup {
  val watch = new DevgraphWatch

  override def start(context:BundleContext) {
    super.start(context)
    // The watch starts after the bundle is started and stops before it is stopped, so it never
    // runs against a stopped plugin. Its first devgraph loads read library specifications through
    // the KIV projects directory, so that is set first, and again whenever the KIVHOME preference
    // changes.
    Settings.updateKivHome()
    KIVPlugin.getDefault.getPreferenceStore.addPropertyChangeListener(e => if (e.getProperty == Settings.KIVHOME) Settings.updateKivHome())
    watch.start()
    dialogFactory.setDialog(KIVDialog)
  }

  override def stop(context:BundleContext) {
    watch.stop()
    super.stop(context)
  }

  private def activatePolling() {
    // enable polling so that changes made outside Eclipse are noticed
    val prefs = InstanceScope.INSTANCE.getNode("org.eclipse.core.resources")
    // This turns on workspace auto-refresh in the instance scope, so it also changes the setting
    // for the whole workspace.
    prefs.putBoolean("refresh.enabled", true)
  }

  /**
   * Do any necessary early startup.
   */
  override def earlyStartup() {
    activatePolling()
    KIVEditorServer.bind()
    Settings.updateKivHome()
  }
}

object KIVPlugin {

  val PLUGIN_URL = "platform:/plugin/kiv.editor"
  val PLUGIN_ID = "de.elvilin.kiv.editor"
  val IMPORT_WIZARD_ID = "de.elvilin.kiv.ui.wizards.importProject"

  private lazy val default = new KIVPlugin
  def getDefault() = default
}
