/*
 * The common interface for parsers that run over a file's text.
 */
package de.elvilin.kiv.source

import org.eclipse.core.resources.IFile

trait SourceParser {
  def parse(text : String, file : IFile, wait : Boolean = false)
}
