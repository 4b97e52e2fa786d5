/*
 * Project property page whose content is an empty composite, so it shows no settings.
 */
package de.elvilin.kiv.ui

import org.eclipse.ui.dialogs.PropertyPage
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Control

class ProjectPropertiesPage extends PropertyPage {
  override def createContents(parent : Composite) : Control = new Composite(parent, SWT.NONE)
}
