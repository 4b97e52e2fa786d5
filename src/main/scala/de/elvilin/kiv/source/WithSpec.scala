package de.elvilin.kiv.source

import de.elvilin.kiv._
import org.eclipse.ui.texteditor._
import kiv.spec._

import resources._
import resources.ResourceProperties._

trait WithSpec {
  def editor : ITextEditor 
  /**
   * Every accessor resolves again from the editor on each call; nothing is cached.
   */
  def file : org.eclipse.core.resources.IFile = resources.ResourceLookup.editedFile(editor)
  def specName : String = file.specName
  def fileModel : FileModel = file.fileModel
  def projectModel : ProjectModel = file.getProject.projectModel
  def spec : Spec = projectModel.getSpec(specName)
}
