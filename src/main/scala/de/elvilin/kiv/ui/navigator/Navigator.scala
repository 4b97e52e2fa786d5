/*
 * Workspace navigator view that selects and reveals the file of the active editor while its
 * link-with-editor toggle is on. A part listener on the page calls editorActivated when any editor
 * is activated, and when the navigator itself opens, becomes visible or is brought to top.
 * createPartControl registers that listener and copies the toolbar's LinkEditorAction state into
 * linking. dispose removes the listener before the view goes away.
 */
package de.elvilin.kiv.ui.navigator

import org.eclipse.ui.navigator.CommonNavigator
import org.eclipse.ui.IPartListener2
import org.eclipse.ui.IWorkbenchPartReference
import org.eclipse.ui.IEditorPart
import org.eclipse.swt.widgets.Composite
import org.eclipse.jface.util._
import org.eclipse.core.resources.ResourcesPlugin
import org.eclipse.ui.ide.ResourceUtil
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.ui.internal.navigator.actions.LinkEditorAction
import org.eclipse.jface.action.ActionContributionItem
import kiv.fileio.GlobalFileDirNames

object Navigator {
  val EMPTY_ARRAY = new Array[AnyRef](0)

  val NAVIGATOR_VIEW_ID = "de.elvilin.kiv.ui.navigator.view"
  /**
   * NavigatorContentProvider lists only files with these two names under a project.
   */
  val fileNames = Set(GlobalFileDirNames.specification_file_name, GlobalFileDirNames.sequents_file_name)
  
}

class Navigator extends CommonNavigator {
	
	/**
	 * Follows the checked state of the toolbar's LinkEditorAction, and stays false if the toolbar
	 * has no such action.
	 */
	var linking = false

	override def getInitialInput() = ResourcesPlugin.getWorkspace.getRoot

	object pageListener extends IPartListener2 {
		def activate(ref: IWorkbenchPartReference) {
			val part = ref.getPart(true)
					if (part == Navigator.this)
						editorActivated
		}

		/**
		 * Activating any editor triggers a sync, and activating any other part is ignored.
		 */
		override def partActivated(ref: IWorkbenchPartReference) =
		  if (ref.getPart(true).isInstanceOf[IEditorPart])
				editorActivated
			
		
		override def partBroughtToTop(ref: IWorkbenchPartReference) = activate(ref)
		override def partClosed(ref: IWorkbenchPartReference) {}
		override def partDeactivated(ref: IWorkbenchPartReference) {}
		override def partOpened(ref: IWorkbenchPartReference) = activate(ref)
		override def partVisible(ref: IWorkbenchPartReference) = activate(ref)
		override def partHidden(ref: IWorkbenchPartReference) {}
		override def partInputChanged(ref: IWorkbenchPartReference) {}
	}

	override def createPartControl(parent: Composite) {
		super.createPartControl(parent)
		getSite.getPage.addPartListener(pageListener)
		val items = getViewSite.getActionBars.getToolBarManager.getItems
				// Finds the LinkEditorAction among the toolbar items and reads its checked state
				// now. A property listener reads it again on each later change and syncs with the
				// current editor at once, so turning linking on selects that editor's file right
				// away.
				items.map { _ match {
				case item: ActionContributionItem =>
				item.getAction match {
				case action: LinkEditorAction =>

				linking = action.isChecked
				action.addPropertyChangeListener(new IPropertyChangeListener {
					def propertyChange(event: PropertyChangeEvent) {
						linking = action.isChecked
								editorActivated
					}
				})

				case _ =>
				}

				case _ =>
				}
		}
	}

	override def dispose() {
		getSite.getPage.removePartListener(pageListener)
		super.dispose()
	}

	def editorActivated() {
	  val editor = getSite.getPage.getActiveEditor 
		if (editor == null)
			return
		// Nothing is selected while linking is off or the view is hidden, and an editor input that
		// is not a workspace file is skipped.
		if (linking && getViewSite.getPage.isPartVisible(this)) {
		  val input = editor.getEditorInput
		  val file = ResourceUtil.getFile(input)
		  if (file == null)
		    return

			val selection = new StructuredSelection(file)
					selectReveal(selection)
		}
	}

	override def setFocus() {

	}

}
