/*
 * Drives the KIV perspective through its widgets, all on the UI thread. It imports a project,
 * checks the navigator's tree, opens a file with a synthetic double-click, turns on editor linking
 * and checks that the navigator follows, then presses a Symbols button and checks the editor text.
 * The later steps read the editor that the double-click opened, so the steps must stay in this
 * order.
 */
package de.elvilin.kiv.test

import de.elvilin.kiv.ui.navigator.Navigator
import de.elvilin.kiv.ui.viewers.SymbolView
import org.eclipse.jface.action.ActionContributionItem
import org.eclipse.jface.text.IDocument
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Event}
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.ide.ResourceUtil
import org.eclipse.ui.internal.navigator.actions.LinkEditorAction
import org.eclipse.ui.texteditor.ITextEditor
import Projects._

class ViewsTest {
  /** The KIV perspective's navigator lists the project's files, opens one on double-click and follows the editor;
    * the Symbols view inserts into the editor. */
  def testViews(): Unit = {
    val p = imported("viewed")
    Runner.ui {
      val window = PlatformUI.getWorkbench.getActiveWorkbenchWindow
      val page = PlatformUI.getWorkbench.showPerspective("de.elvilin.kiv.ui.perspective", window)
      assert(page.findView(SymbolView.SYMBOL_VIEW_ID) != null)
      val navigator = page.findView(Navigator.NAVIGATOR_VIEW_ID).asInstanceOf[Navigator]
      val tree = navigator.getCommonViewer.getTree
      // Expanding first makes the viewer create the child items that getItems reads below.
      navigator.getCommonViewer.expandAll()
      val project = tree.getItems.find(_.getText == "viewed").get
      assert(project.getItems.map(_.getText).toSet == Set("count specification", "count sequents", "nat specification"))

      val item = project.getItems.find(_.getText == "nat specification").get
      tree.setSelection(item)
      val e = new Event; e.item = item
      // DefaultSelection is the event SWT sends for a double-click or Enter, and e.item tells the
      // listener which item it was.
      tree.notifyListeners(SWT.DefaultSelection, e)
      val editor = page.getActiveEditor.asInstanceOf[ITextEditor]
      assert(ResourceUtil.getFile(editor.getEditorInput) == p.getFile("specs/nat/specification.utf8"))

      // The selection is cleared first, so the check below can pass only if turning on the link
      // selects the editor's file.
      navigator.getCommonViewer.setSelection(StructuredSelection.EMPTY)
      navigator.getViewSite.getActionBars.getToolBarManager.getItems
        .collectFirst { case i: ActionContributionItem if i.getAction.isInstanceOf[LinkEditorAction] => i.getAction }.get.setChecked(true)
      assert(navigator.getCommonViewer.getStructuredSelection.getFirstElement == p.getFile("specs/nat/specification.utf8"))

      val alpha = controls(window.getShell).collectFirst { case b: Button if b.getText == "α" => b }.get
      // The event sent is MouseUp, not Selection, and the assertion expects the symbol at the very
      // start of the document.
      alpha.notifyListeners(SWT.MouseUp, new Event)
      val document: IDocument = editor.getDocumentProvider.getDocument(editor.getEditorInput)
      assert(document.get.startsWith("αspecification"), document.get.take(20))
      // Closing without saving leaves the file on disk as it was.
      page.closeAllEditors(false)
    }
  }
}
