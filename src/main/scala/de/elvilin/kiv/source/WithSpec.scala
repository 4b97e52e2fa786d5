/*
 * Recomputes the edited file from the editor on each call, then its spec name, file model, project
 * model and spec; nothing is cached.
 */
package de.elvilin.kiv.source

import de.elvilin.kiv._
import org.eclipse.ui.texteditor._
import kiv.spec._

import resources._
import resources.ResourceProperties._
import project.ProjectModel

trait WithSpec {
  def editor : ITextEditor 
  def file : org.eclipse.core.resources.IFile = resources.ResourceLookup.editedFile(editor)
  def specName : String = file.specName
  def fileModel : FileModel = file.fileModel
  def projectModel : ProjectModel = file.getProject.projectModel
  def spec : Option[Spec] = projectModel.getSpec(specName)
}
