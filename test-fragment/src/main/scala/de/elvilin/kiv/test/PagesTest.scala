/*
 * Checks the plug-in's preference pages and its project property page. testPreferencePage runs
 * wholly on the UI thread: it builds each page in a bare Shell, finds its widgets with
 * Projects.controls, drives them by sending Selection events, and checks both the preference store
 * and KIV's GlobalOptions. testPropertyPage imports a KIV project and creates a plain one, then
 * checks which of the two gets the KIV page in its property dialog.
 */
package de.elvilin.kiv.test

import de.elvilin.kiv.{KIVPlugin, Settings}
import de.elvilin.kiv.ui.{PreferencePage, SyntaxColoringPreferencePage}
import java.io.File
import kiv.util.GlobalOptions
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.jface.preference.PreferenceManager
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Event, List => SWTList, Shell}
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.dialogs.PreferencesUtil
import scala.collection.JavaConverters._
import Projects._

class PagesTest {
  /** The KIV page shows the stored library choice, and after Restore Defaults only the default one; KIV's library follows. */
  def testPreferencePage(): Unit = Runner.ui {
    val store = KIVPlugin.getDefault.getPreferenceStore
    // A value matching neither default choice, so the third of the three radio buttons should be
    // the selected one.
    store.setValue(Settings.KIVHOME, "/elsewhere")
    val shell = new Shell
    val page = new PreferencePage
    page.init(PlatformUI.getWorkbench)
    page.createControl(shell)
    // controls walks the whole widget tree under the shell, so buttons inside nested composites
    // are found as well, in tree order.
    val buttons = controls(shell).collect { case b: Button => b }
    val radios = buttons.filter(b => (b.getStyle & SWT.RADIO) != 0)
    assert(radios.map(_.getSelection) == List(false, false, true))
    assert(GlobalOptions.kiv_projects_directory == "/elsewhere/projects") // KIV's library follows the preference
    buttons.find(_.getText == "Restore &Defaults").get.notifyListeners(SWT.Selection, new Event)
    // Expected after Restore Defaults: the first radio is on when the default is KIVHOME_DEFAULT,
    // the second when it is KIVHOME_ENVIRON, and the third is never on.
    assert(radios.map(_.getSelection) == List(store.getDefaultString(Settings.KIVHOME) == Settings.KIVHOME_DEFAULT,
      store.getDefaultString(Settings.KIVHOME) == Settings.KIVHOME_ENVIRON, false), radios.map(_.getSelection))
    page.performOk()
    assert(store.isDefault(Settings.KIVHOME) && new File(GlobalOptions.kiv_projects_directory) == new File(Settings.kivHome, "projects"))
    buttons.find(_.getText == "Restore &Defaults").get.notifyListeners(SWT.Selection, new Event)
    val other = radios.find(r => !r.getSelection).get // a choice other than the default, after Restore Defaults
    radios.foreach(r => r.setSelection(r == other))
    // setSelection sends no event, so the Selection event is sent by hand for the page to take the
    // new choice.
    other.notifyListeners(SWT.Selection, new Event)
    page.performOk()
    assert(!store.isDefault(Settings.KIVHOME), store.getString(Settings.KIVHOME))
    // Resets the library setting so that later tests start from the default.
    store.setToDefault(Settings.KIVHOME)
    val coloring = new SyntaxColoringPreferencePage
    coloring.init(PlatformUI.getWorkbench)
    coloring.createControl(shell)
    // The list should hold one entry for each token kind in TOKEN_NAME_MAP.
    assert(controls(shell).collectFirst { case l: SWTList => l.getItemCount }.contains(Settings.TOKEN_NAME_MAP.size))
    shell.dispose()
  }

  /** The KIV property page is offered for KIV projects only. */
  def testPropertyPage(): Unit = {
    val kiv = imported("withproperties")
    val plain = ResourcesPlugin.getWorkspace.getRoot.getProject("plain")
    plain.create(null); plain.open(null)
    def offered(p: AnyRef) = Runner.ui {
      // The id is searched among all nodes of the dialog, and the finally block closes the dialog
      // even when the search throws.
      val dialog = PreferencesUtil.createPropertyDialogOn(null, p.asInstanceOf[org.eclipse.core.runtime.IAdaptable], null, null, null)
      try dialog.getPreferenceManager.getElements(PreferenceManager.PRE_ORDER).asScala.exists(_.getId == "de.elvilin.kiv.ui.projectPropertiesPage")
      finally dialog.close()
    }
    assert(offered(kiv) && !offered(plain))
  }
}
