/*
 * Builds deferred "go to definition" actions for the editor. Each method resolves a symbol through
 * the project model keyed by the current file's spec name, and maps the defining spec name to a
 * file or library with specFileOrLibrary. It then returns a closure that opens that target, at the
 * definition's range when one is found. The lookups run when the action is built; most range
 * searches run only when the closure is invoked. Failures are printed to the console and give
 * None. The token-based method at the end routes each token kind to the matching resolver.
 */
package de.elvilin.kiv.project

import kiv.expr.Op
import kiv.parser.PreTyCo
import kiv.prog.Proc
import de.elvilin.kiv.resources.ResourceLookup._
import de.elvilin.kiv.source.parser.{ProcedureToken, OperationToken, SortToken, KIVToken, InvariantRefToken, InvariantDefToken, LabelDefToken, LabelRefToken}
import org.eclipse.core.resources.IFile
import de.elvilin.kiv.resources.ResourceProperties._
import kiv.expr.TyCo
import de.elvilin.kiv.ui
import de.elvilin.kiv.ui.editors.FileEditor

object Definition {

  /**
   * The closure searches the declaring spec's file model for decl.declproc, the procedure as
   * declared, not the one passed in.
   */
  def gotoDeclarationAction(file : IFile, proc : Proc) : Option[() => Unit] =
    file.getProject.projectModel.getDeclaration(file.specName, proc) match {
      case Some((decl, specname)) =>
        val specFile = specFileOrLibrary(specname, file.getProject)
        if (specFile.fileExists)
          Some(() => {
            val filemodel = specFile.fileModel
            // A null file model still opens the file, just without a range.
            val range = if (filemodel != null) filemodel.findDefinitionRange(decl.declproc) else None
            FileEditor.openFile(specFile, range)
          })
        else {
          // TODO open dialog instead?
          ui.Console.error.println(s"File $specFile does not exist")
          None
        }

      case _ =>
        // TODO open dialog instead?
        ui.Console.error.println(s"Could not find declaration for ${proc.procsym.name}")
        None
    }

  def gotoDefinitionAction(file: IFile, op : Op) : Option[() => Unit] = {
    // The `return None` inside getOrElse leaves the whole method when no definition is known, so
    // the lines below run only with a found operation and its spec name.
    val (origop, specname) = file.getProject.projectModel getDefinition (file.specName, op) getOrElse (return None)
    val fileToOpen = specFileOrLibrary(specname, file.getProject)
    if (!fileToOpen.fileExists) {
      // TODO open new spec dialogue
      ui.Console.error.println(s"File $fileToOpen does not exist")
      return None
    }
    // Only a Left, a workspace file, is searched for a range; any other case opens the target
    // without one.
    val range = fileToOpen match {
      case Left(iFile) => {
        val fileModel = iFile.fileModel
        if (fileModel != null) fileModel.findDefinitionRange(origop, iFile) else None
      }
      case _ => None //FIXME: handle libraries, also when they're on iFile but not in project
    }
    // Unlike the sibling methods, the range here is computed while the action is built, not when
    // the closure runs.
    Some(() => FileEditor.openFile(fileToOpen, range))
  }

  def gotoDefinitionAction(file : IFile, tyco : PreTyCo) : Option[() => Unit] =
    // The parsed sort is rebuilt as a TyCo from its symbol and arity so the project model can look
    // it up.
    file.getProject.projectModel.getDefinition(file.specName, new TyCo(tyco.pretycosymloc.sym, tyco.pretycoarity)) match {
      case Some((origtyco, specname)) =>
        val specFile = specFileOrLibrary(specname, file.getProject)
        if (specFile.fileExists)
          Some(() => {
            val filemodel = specFile.fileModel
            val range = if (filemodel != null) filemodel.findDefinitionRange(origtyco) else None
            FileEditor.openFile(specFile, range)
          })
        else {
          // TODO open dialog instead?
          ui.Console.error.println(s"File $specFile does not exist")
          None
        }

      case _ =>
        // TODO open dialog instead?
        ui.Console.error.println(s"Could not find declaration for ${tyco.pretycosymloc.sym.name}")
        None
    }

  def gotoInvDefinitionAction(file : IFile, invName : String) : Option[() => Unit] = {
    file.getProject.projectModel.getInvariantDefinition(file.specName, invName) match {
      case Some(specName) =>
        val specFile = specFileOrLibrary(specName, file.getProject)
        if (specFile.fileExists)
          // a missing position is only reported on the console
          Some(() => {
            // Option(...) guards against a null file model, and only an InvariantDefToken counts
            // as found; any other token is treated as missing.
            val range = Option(specFile.fileModel).flatMap(_ findInvariantDefToken invName) match {
              case Some(invDef : InvariantDefToken) => Some(invDef.strloc.loc.toRange)
              case _ => {
                ui.Console.error.println(s"Could not find position of definition for invariant $invName in file $specFile")
                None
              }
            }
            FileEditor.openFile(specFile, range)
          })
        else {
          // TODO open dialog instead?
          ui.Console.error.println(s"File $specFile does not exist")
          None
        }

      case None =>
        ui.Console.error.println(s"Could not find definition for invariant $invName")
        None
    }
  }

  /*
   * optSpecname: Specification, where lbl was used. It determines the file
   * that contains the definition; defaults to the specification of file.
   */
  def gotoLabelDefinitionAction(file: IFile, lbl: String, optSpecname: Option[String]): Option[() => Unit] = {
    // A label reference qualified with a spec name uses that spec; an unqualified one falls back
    // to the spec of file.
    val lblDefSpecName = optSpecname getOrElse file.specName
    val specFile = specFileOrLibrary(lblDefSpecName, file.getProject)
    // The project model is not consulted here, so whether the label exists in the spec is learned
    // only when the closure runs.
    if (specFile.fileExists) {
      // a missing position is only reported on the console
      Some(() => {
        val range = Option(specFile.fileModel).flatMap(_ findLabelDefToken lbl) match {
          case Some(lblDef : LabelDefToken) => Some(lblDef.strloc.loc.toRange)
          case _ => {
            ui.Console.error.println(s"Could not find position of label $lbl in file $specFile.")
            None
          }
        }
        FileEditor.openFile(specFile, range)
      })
    } else {
      ui.Console.error.println(s"File $specFile does not exist.")
      None
    }
  }

  def gotoDefinitionAction(file : IFile, token : KIVToken) : Option[() => Unit] =
    token match {
      case ProcedureToken(preproc) => gotoDeclarationAction(file, preproc.proc)
      // Operations whose op is not an Op fall to the default case and yield None.
      case OperationToken(preop) if preop.op.isInstanceOf[Op] => gotoDefinitionAction(file, preop.op.asInstanceOf[Op])
      case SortToken(pretyco) => gotoDefinitionAction(file, pretyco)
      case InvariantRefToken(strloc) => gotoInvDefinitionAction(file, strloc.str)
      case LabelRefToken(strloc, specname) => gotoLabelDefinitionAction(file, strloc.str, specname map { _.str })
      case _ => None
    }

}
