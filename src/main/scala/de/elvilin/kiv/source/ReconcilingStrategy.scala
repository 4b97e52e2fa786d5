/*
 * Reparses the whole edited file whenever the editor reconciles. On each call it looks up the
 * workspace file behind the editor and runs every listed parser, a KIV parser and the tokenizer,
 * on the full document text. Dirty regions and partitions are ignored.
 */
package de.elvilin.kiv.source

import org.eclipse.core.resources.IFile
import org.eclipse.jface.text.reconciler.{DirtyRegion, IReconcilingStrategy}
import org.eclipse.jface.text.{IDocument, IRegion}
import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.ui.Console
import org.eclipse.ui.texteditor.ITextEditor

object ReconcilingStrategy {
  private val parsers : List[(String, IFile) => Unit] = List(parser.KIVParser.parse(_, _), parser.KIVTokenizer.parse(_, _))
}

class ReconcilingStrategy(editor : ITextEditor) extends IReconcilingStrategy {

  override def setDocument(document : IDocument) {
    if (this.document != document) {
      this.document = document
      // A new document is parsed at once, without waiting for an edit.
      reconcile(null)
    }
  }

  override def reconcile(dirtyRegion : DirtyRegion, subRegion : IRegion) {
    reconcile(dirtyRegion)
  }

  override def reconcile(partition : IRegion) {
    val file : IFile = ResourceLookup.editedFile(editor)
    // Without a workspace file no parser runs, and only an error is logged.
    if (file == null) {
      Console.error.println("You have to import this file to get error markers and file outline")
    } else {
      ReconcilingStrategy.parsers.foreach(_(document.get(), file))
    }
  }

  private var document : IDocument = _
}
