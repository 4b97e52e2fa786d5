/*
 * Opens kivHome/projects/projects in the default text editor. The file is reached through the
 * local file system rather than the workspace, so it need not belong to any project.
 */
package de.elvilin.kiv.ui.handlers

import org.eclipse.core.commands.{AbstractHandler, ExecutionEvent}
import org.eclipse.core.filesystem.EFS
import org.eclipse.core.runtime.Path
import org.eclipse.ui.ide.FileStoreEditorInput
import org.eclipse.ui.editors.text.EditorsUI
import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.Settings

class EditProjectsHandler extends AbstractHandler {
	override def execute(event: ExecutionEvent): Object = {
		val path = new Path(Settings.kivHome)
		val page = ResourceLookup.activePage();
		val fileStore = EFS.getLocalFileSystem().getStore(path.append("projects").append("projects"))
		page.openEditor(new FileStoreEditorInput(fileStore), EditorsUI.DEFAULT_TEXT_EDITOR_ID)

		null
	}
}
