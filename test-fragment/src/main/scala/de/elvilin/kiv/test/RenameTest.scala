package de.elvilin.kiv.test

import de.elvilin.kiv.refactoring.CodeRenameRefactoring
import de.elvilin.kiv.resources.Import
import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.source.parser.KIVToken
import de.elvilin.kiv.ui.wizards.RenameRefactoringWizard
import org.eclipse.ltk.ui.refactoring.RefactoringWizard
import org.eclipse.core.resources.IFile
import org.eclipse.core.runtime.{NullProgressMonitor, Path}
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.ide.IDE
import org.eclipse.ui.texteditor.ITextEditor

class RenameTest {
  /** Renaming a procedure, then a variable, as the handler builds the refactoring and the wizard finishes it. */
  def testRenameProcedureAndVariable(): Unit = {
    val (editor, file) = open("rename-job")
    val text = document(editor)
    rename(editor, file, "count#(x; n) {", "tally#")
    rename(editor, file, "y = x in", "rest")
    assert(document(editor) == text.replace("len(y)", "len(rest)").replace("count#", "tally#")
      .replace("let y = x in while ¬ y = nil do { y := tl(y)", "let rest = x in while ¬ rest = nil do { rest := tl(rest)"), document(editor))
  }

  /** From its declaration, an operation is renamed there and at every use; closed unsaved, the file opens as it was. */
  def testRenameOperationFromItsDeclaration(): Unit = {
    val (editor, file) = open("rename-op")
    val text = document(editor)
    rename(editor, file, "len : list", "size")
    assert(document(editor) == text.replace("len :", "size :").replace("len(", "size("), document(editor))
    Runner.ui(editor.close(false))
    val reopened = Runner.ui(IDE.openEditor(PlatformUI.getWorkbench.getWorkbenchWindows()(0).getActivePage, file).asInstanceOf[ITextEditor])
    assert(document(reopened) == text, document(reopened))
  }

  /** A symbol that can be renamed raises no problem before the wizard's page. */
  def testNoProblemForARenamableSymbol(): Unit = {
    val (editor, file) = open("rename-check")
    val token = tokenAt(file, document(editor).indexOf("count#"))
    assert(Runner.ui(new CodeRenameRefactoring(editor, token, file, file.fileModel)).checkInitialConditions(null).isOK)
  }

  /** Imports a copy of the example project and opens count's specification. */
  private def open(name: String): (ITextEditor, IFile) = {
    val importer = new Import(name, "", new Path(Projects.copy(name).getPath), new NullProgressMonitor)
    importer.createProject()
    val file = importer.project().getFile("specs/count/specification.utf8")
    (Runner.ui(IDE.openEditor(PlatformUI.getWorkbench.getWorkbenchWindows()(0).getActivePage, file).asInstanceOf[ITextEditor]), file)
  }

  private def document(editor: ITextEditor) = Runner.ui(editor.getDocumentProvider.getDocument(editor.getEditorInput).get)

  /** The renamable token at offset, once the editor has parsed the file. */
  private def tokenAt(file: IFile, offset: Int): KIVToken = {
    val end = System.currentTimeMillis + 30000
    while (!file.fileModel.tokenAt(offset).exists(_.canRename) && System.currentTimeMillis < end) Thread.sleep(100)
    file.fileModel.tokenAt(offset).get
  }

  /** Renames the symbol that at starts with to name and waits until the editor has parsed the new text. */
  private def rename(editor: ITextEditor, file: IFile, at: String, name: String): Unit = {
    val token = tokenAt(file, document(editor).indexOf(at))
    Runner.ui {
      val refactoring = new CodeRenameRefactoring(editor, token, file, file.fileModel)
      refactoring.editedString = name
      new RenameRefactoringWizard(refactoring, RefactoringWizard.DIALOG_BASED_USER_INTERFACE | RefactoringWizard.CHECK_INITIAL_CONDITIONS_ON_OPEN).performFinish()
    }
    val end = System.currentTimeMillis + 30000
    while (!file.fileModel.tokens.exists(_.stringPresentation == name) && System.currentTimeMillis < end) Thread.sleep(100)
  }
}
