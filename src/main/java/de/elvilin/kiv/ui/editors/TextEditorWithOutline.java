/*
 * Eclipse text editor base that answers outline-page adapter requests with a subclass-built
 * outline and leaves other adapter requests to the default editor.
 */
package de.elvilin.kiv.ui.editors;

import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public abstract class TextEditorWithOutline extends TextEditor {

	public abstract IContentOutlinePage getOutline();
	
	@Override
	public Object getAdapter(Class required) {
		// Only an exact match on the outline interface is intercepted; subtypes and every other
		// class go to the superclass.
		if (required == IContentOutlinePage.class)
			return getOutline();
		return super.getAdapter(required);
	}
}
