/*
 * Builds the perspective's opening layout: a navigator folder left of the editor, an outline and
 * symbol folder below it, and a problems and console folder under the editor.
 */
package de.elvilin.kiv.ui

import org.eclipse.ui.{IPageLayout, IPerspectiveFactory, IFolderLayout}
import org.eclipse.ui.console.IConsoleConstants
import de.elvilin.kiv.ui.navigator.Navigator
import de.elvilin.kiv.ui.viewers.SymbolView

class PerspectiveFactory extends IPerspectiveFactory {
  def createInitialLayout(layout : IPageLayout) {
    layout.addNewWizardShortcut("de.elvilin.kiv.ui.wizards.newProject");

    {
      // The ratio 0.25 gives this folder the left quarter of the editor area's space.
      val topLeft : IFolderLayout = layout.createFolder("topLeft",  IPageLayout.LEFT,   0.25f, layout.getEditorArea)
      topLeft.addView(Navigator.NAVIGATOR_VIEW_ID)
      topLeft.addPlaceholder(IPageLayout.ID_BOOKMARKS)
    }

    {
      // Anchored to "topLeft", which must exist first; 0.5 halves it.
      val bottomLeft : IFolderLayout = layout.createFolder("bottomLeft", IPageLayout.BOTTOM, 0.5f,  "topLeft")
      bottomLeft.addView(IPageLayout.ID_OUTLINE)
      bottomLeft.addView(SymbolView.SYMBOL_VIEW_ID)
    }

    {
      // With 0.76 the editor keeps the top 76%, leaving this folder the lower 24%.
      val bottom : IFolderLayout = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.76f, layout.getEditorArea)
      bottom.addView(IPageLayout.ID_PROBLEM_VIEW)
      bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW)
    }
  }
}
