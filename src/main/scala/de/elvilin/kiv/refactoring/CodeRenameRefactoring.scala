/*
 * Builds an Eclipse LTK rename change for the signature entry (variable, procedure or operation)
 * behind the selected KIV token. When updateReferences is set, it first finds the spec whose
 * signature declares that entry: the origin file, or else the nearest level of subspecs. It then
 * gathers that spec's file, its spec/sequents counterpart and every file of its subspecs. Each
 * gathered file with analyzer locations gets one RenameTextChange. For variables, numbered
 * variants are renamed as well. editedString and updateReferences must be assigned before
 * createChange, and the signature checks record their match in a shared field that the variant
 * step reads later.
 */
package de.elvilin.kiv.refactoring

import org.eclipse.ltk.core.refactoring.Refactoring
import org.eclipse.ltk.core.refactoring.RefactoringStatus
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.ltk.core.refactoring.Change
import org.eclipse.core.resources.IFile
import de.elvilin.kiv.source.parser.{VariableToken, ProcedureToken, OperationToken, OperationDefinitionToken, KIVToken}
import org.eclipse.ui.editors.text.TextFileDocumentProvider
import org.eclipse.jface.text.IDocument
import org.eclipse.ltk.core.refactoring.CompositeChange
import org.eclipse.ui.texteditor.ITextEditor
import scala.collection.mutable.ListBuffer
import de.elvilin.kiv.resources.{ResourceLookup, FileModel}
import de.elvilin.kiv.project.ProjectModel
import kiv.parser._
import de.elvilin.kiv.resources.ResourceProperties._
import kiv.prog.{NewProc, AnyProc}
import kiv.signature.{Csignature, Sigentry}
import kiv.expr.{Op, Xov}
import kiv.basic.Typeerror

class CodeRenameRefactoring(editor: ITextEditor, kivToken : KIVToken, file: IFile, fileModel: FileModel) extends Refactoring {

  var selectedTokenString : String = kivToken.stringPresentation
  // Runs during construction, after selectedTokenString has its initial value. For a data ASM spec
  // it strips the spec-name prefix, so the numbered-variant names built later do not carry it.
  filterString(file.specName)
  /**
   * Defaults to null and false; both are read only in getChangeObject, so they must be assigned
   * before a change is created.
   */
  var editedString: String = _
  var updateReferences: Boolean = _
  /**
   * Set as a side effect of csignatureOfFileContainsSigentry whenever a spec file's signature
   * matches. It stays null if no check matched, and then the numbered variants are not renamed.
   */
  private var csignatureWithDefinitionOfSigentry: Csignature = _
  /**
   * Computed once at construction. A token of any other kind, or one that fails its guard, matches
   * no case, and the constructor throws a MatchError.
   */
  private val sigentry: Sigentry = {
    kivToken match {
      case vt : VariableToken if vt.prexov.isInstanceOf[PreXov] => vt.prexov.asInstanceOf[PreXov].xov
      case pt : ProcedureToken if pt.preproc != null => pt.preproc.proc
      case ot : OperationToken if ot.op != null => ot.op.op
      // Matches an operation of the spec signature by symbol and type; yields null if none matches
      // or the file has no spec.
      case od : OperationDefinitionToken => fileModel.getSpec.toList.flatMap(_.specsignature.oplist).find(op => op.opsym == od.opdef.opdefsym && op.typ == od.opdef.typ).orNull
    }
  }

  /**
   * Suffix of the next numbered variant; reset to 0 on every getChangeObject call.
   */
  private var counter: Integer = 0
  /**
   * Rebuilt on each getChangeObject call; addOtherLocations merges edits into the entry for an
   * already listed document.
   */
  private var renameListBuffer: ListBuffer[RenameTextChange] = _

  def checkFinalConditions(monitor: IProgressMonitor): RefactoringStatus = {
    new RefactoringStatus
  }

  def checkInitialConditions(monitor: IProgressMonitor): RefactoringStatus = {
    val refactoringStatus: RefactoringStatus = new RefactoringStatus
    // A token that cannot be renamed only adds an info entry, which does not stop the refactoring
    // by itself.
    if(!kivToken.canRename) {
      refactoringStatus.addInfo("Nothing to rename")
      return refactoringStatus
    }
    refactoringStatus
  }

  override def createChange(monitor: IProgressMonitor): Change = {
    monitor.beginTask("Creating change...", IProgressMonitor.UNKNOWN)
    getChangeObject()
  }

  def getChangeObject() : Change = {
    val docProv = editor.getDocumentProvider
    // Without a document provider, null is returned instead of a change.
    if(docProv == null)
      return null
    renameListBuffer = new ListBuffer[RenameTextChange]
    counter = 0
    val projectModel = ResourceLookup.activeProject.projectModel
    val changeFiles = if(updateReferences) {
      // Besides answering, this call stores the origin file's signature in
      // csignatureWithDefinitionOfSigentry when it matches.
      val csignatureOfOriginFileContainsSigentry = csignatureOfFileContainsSigentry(file)
      println("Csignature of origin file contains sigentry: " + csignatureOfOriginFileContainsSigentry)
      if(csignatureOfOriginFileContainsSigentry) {
        (getAllFilesFromSubSpecs(projectModel.subSpecsReversed, file.specName) ++ List(file) ++ getOtherRelatedFile(file)).distinct
      }
      else {
        // The nearest-level search leaves the matching file's signature in the shared field; if
        // nothing matches, no file is changed.
        val definitionFile = getFileWithDefinitionOfSigentry(projectModel, file.specName)
        println("Found other definition file than origin file: " + definitionFile)
        definitionFile match {
          case Some(dFile) => (getAllFilesFromSubSpecs(projectModel.subSpecsReversed, dFile.specName) ++ List(dFile) ++ getOtherRelatedFile(dFile)).distinct
          case None => Nil
        }
      }
    } else {
      // Without reference updating, only the edited file is considered.
      List(file)
    }

    changeFiles.foreach(cFile => {
      // Files whose analyzer reports no locations for the entry get no change object.
      if(getLocationsFromFile(cFile) != Nil) {
        renameListBuffer += new RenameTextChange(getDocumentFromFile(cFile), getLocationsFromFile(cFile), kivToken, editedString)
      }
    })
    val csignature = csignatureWithDefinitionOfSigentry
    var loop = true
    // Every gathered file is tokenized again before the numbered-variant locations are read.
    changeFiles.foreach(cfile => cfile.fileModel.tokenizeTokensForFile(cfile))
    // If updateReferences is false, nothing in this call sets the field, so only a value left by
    // an earlier call enables variant renaming.
    if(csignature != null) {
      sigentry match {
        case xov : Xov =>
          // also rename the numbered variants (name0, name1, ...) declared in the signature
          while(loop) {
            // Example: selectedTokenString "x", editedString "y". x0 and x1 in the signature
            // become y0 and y1. The loop ends at the first missing number, so x3 stays untouched
            // if x2 is absent.
            val numberedSigentry = new Xov(Symbol(selectedTokenString + counter), xov.typ, xov.flexiblep)
            val editedStringExtra = editedString + counter
            if(varlist(csignature).contains(numberedSigentry)) {
              println("new RenameTextChange for: " + counter + " changed name: " + editedStringExtra)
              changeFiles.foreach(cFile => {
                println("Locations from cFile: " + getLocationsFromFile(cFile, numberedSigentry))
              })
              changeFiles.foreach(cFile => {
                if(getLocationsFromFile(cFile, numberedSigentry) != Nil) {
                  // Adds the edits to this file's existing change, or creates one if the file had
                  // no base locations.
                  addOtherLocations(cFile, numberedSigentry, editedStringExtra)
                }
              })
              counter += 1
            }
            else {
              loop = false
            }
          }
        case _ =>
      }
    }
    // Bundles one change per affected document.
    new CompositeChange("composite", renameListBuffer.toArray[Change])
  }

  /**
   * A specification file maps to its sequents file and a sequents file maps to its spec file.
   * Files with no parsed content, or no counterpart in the workspace, yield an empty list.
   */
  def getOtherRelatedFile(f : IFile) : List[IFile] = {
    val filemodel = f.fileModel
    filemodel.getPreSpecificationOrSequents match {
      case Some(x) => x match {
        case Left(prespec) => getSequentsFromSpecFile(f) match {
          case Some(sf) => List(sf)
          case _ => Nil
        }
        case Right(presequents) => getSpecFromSequentsFile(f) match {
          case Some(sf) => List(sf)
          case _ => Nil
        }
      }
      case _ => Nil
    }
  }

  def getSequentsFromSpecFile(f : IFile) : Option[IFile] = {
    // A Left carries a workspace file; a non-null Right is a file store outside the workspace and
    // gives None.
    ResourceLookup.seqFileOrLibrary(f.specName) match {
      case Left(file) if file != null => Some(file)
      case Right(file) if file != null => {println("Sequents file nicht verfügbar! FileStoreobjekt"); None}
    }
  }

  def getSpecFromSequentsFile(f : IFile) : Option[IFile] = {
    ResourceLookup.specFileOrLibrary(f.specName) match {
      case Left(file) if file != null => Some(file)
      case Right(file) if file != null => println("Spec file nicht verfügbar! FileStoreobjekt"); None
    }
  }

  def addOtherLocations(cFile : IFile, sigentry : Sigentry, editedStringExtra : String) = {
    // Documents are compared with ==, so every change already built for the same document receives
    // the extra edits.
    if(renameListBuffer.filter(rtc => rtc.document == getDocumentFromFile(cFile)).nonEmpty) {
      renameListBuffer.foreach(rtc => {
        if(rtc.document == getDocumentFromFile(cFile)) {
          rtc.addEdits(getLocationsFromFile(cFile, sigentry), editedStringExtra)
        }
      })
    } else {
      renameListBuffer += new RenameTextChange(getDocumentFromFile(cFile), getLocationsFromFile(cFile, sigentry), kivToken, editedStringExtra)
    }
  }

  def filterString(specName : String) = {
    // Example: spec "list-ops" gives prefix "list_ops_", turning token "list_ops_x" into "x".
    val specNamePrefix = specName.replaceAll("-", "_") + "_"
    println(specNamePrefix)
    fileModel.getPreSpecificationOrSequents match {
      case Some(x) => x match {
        case Left(prespec) => prespec match {
          case _: PreDataASMSpecification => {
            selectedTokenString = selectedTokenString.replace(specNamePrefix, "")
            println(selectedTokenString)
          }
          case _ =>
        }
        case _ =>
      }
      case None =>
    }
  }

  def getDocumentFromFile(ifile : IFile) : IDocument = {
    val provider = new TextFileDocumentProvider
    // connect is needed before getDocument returns the file's document.
    provider.connect(ifile)
    val document = provider.getDocument(ifile)
    // The editor's own connection keeps the file's document; this one is released again.
    provider.disconnect(ifile)
    document
  }

  /**
   * Uses the field sigentry; the overload below takes the entry to search for, which the numbered
   * variants need.
   */
  def getLocationsFromFile(ifile : IFile) : List[Location] = {
    val filemodel = ifile.fileModel
    filemodel.getSpecAnalyzer match {
      case Some(analyzer) => analyzer.getLocationsFromSigentry(sigentry)
      case None => List[Location]()
    }
  }

  def getLocationsFromFile(ifile : IFile, sigentry : Sigentry) : List[Location] = {
    val filemodel = ifile.fileModel
    filemodel.getSpecAnalyzer match {
      case Some(analyzer) => analyzer.getLocationsFromSigentry(sigentry)
      case None => List[Location]()
    }
  }

  def getAllFilesFromSubSpecs(map : Map[String,List[String]], name : String) : List[IFile] = {
    // Throws NoSuchElementException if the map has no key for name. Recursion runs depth first and
    // may repeat files, which the caller removes with distinct.
    val subSpecs = map(name)
    if(subSpecs.isEmpty) {
      getFilesFromSpecNames(subSpecs)
    }
    else {
      getFilesFromSpecNames(subSpecs) ++ subSpecs.flatMap(subSpec => getAllFilesFromSubSpecs(map, subSpec))
    }
  }

  def getFilesFromSpecNames(names : List[String]): List[IFile] = {
    // Spec files come first, then sequents files. Right values (file stores) are dropped.
    val filesOrLibraries = (for(name <- names) yield ResourceLookup.specFileOrLibrary(name)) ++ (for(name <- names) yield ResourceLookup.seqFileOrLibrary(name))
    var listbuffer = new ListBuffer[IFile]()
    for(fileOrLibrary <- filesOrLibraries) {
      fileOrLibrary match {
        case Left(file) => listbuffer += file
        case Right(filestore) =>
      }
    }
    listbuffer.toList
  }

  /**
   * Searches level by level through subspecs and returns the first matching file of the nearest
   * level. The search stops at that file, so csignatureWithDefinitionOfSigentry holds its signature.
   */
  def getFileWithDefinitionOfSigentry(projectModel : ProjectModel, name : String) : Option[IFile] = {
    val subSpecsNames = projectModel.subSpecs(name)
    val files = getFilesFromSpecNames(subSpecsNames)
    val filteredFiles = files.find(file => csignatureOfFileContainsSigentry(file)).toList
    if(filteredFiles.isEmpty) {
      if(subSpecsNames.isEmpty) {
        None
      }
      else {
        getFileWithDefinitionOfSigentry(projectModel, subSpecsNames)
      }
    }
    else {
      Some(filteredFiles.head)
    }
  }

  /**
   * Searches breadth first. Example: for names A and B it checks the files of their direct
   * subspecs, then repeats with the distinct subspecs of those names, until a file matches or a
   * level is empty.
   */
  def getFileWithDefinitionOfSigentry(projectModel : ProjectModel, names : List[String]) : Option[IFile] = {
    val files = names.flatMap(name => getFilesFromSpecNames(projectModel.subSpecs(name)))
    val filteredFiles = files.find(file => csignatureOfFileContainsSigentry(file)).toList
    if(filteredFiles.isEmpty) {
      val subSpecs = names.flatMap(name => projectModel.subSpecs(name)).distinct
      if(subSpecs.isEmpty) {
        None
      }
      else {
        getFileWithDefinitionOfSigentry(projectModel, subSpecs)
      }
    }
    else {
      Some(filteredFiles.head)
    }
  }

  /**
   * Spec files test the variable, operation and procedure lists and record a matching signature.
   * Sequents files defer to their spec file. Files without a parsed pre-specification test their
   * spec without recording. A Typeerror from computing the signature counts as no match.
   */
  def csignatureOfFileContainsSigentry(file : IFile) : Boolean = {
    val fileModel = file.fileModel
    fileModel.getPreSpecificationOrSequents match {
      case Some(x) => x match {
        case Left(prespec) => fileModel.getSpec match {
          case Some(specification) => {
            try {
              val csignature = specification.csignature
              println(file.specName + " " + csignature)
              if(varlist(csignature).contains(sigentry) || oplist(csignature).contains(sigentry) || proclist(csignature).contains(sigentry)) {
                csignatureWithDefinitionOfSigentry = csignature
                true
              }
              else {
                false
              }
            } catch {
              case t:Typeerror => println(file.specName + " has no csignature"); false
            }
          }
          case _ => false
        }
        case Right(presequents) => if(file.isSequents) {
          // exists on the Option makes a missing spec file count as false.
          getSpecFromSequentsFile(file).exists(specFile => csignatureOfFileContainsSigentry(specFile))
        }
        else {
          false
        }
      }
      case _ => fileModel.getSpec match {
        case Some(specification) => {
          try {
            val csignature = specification.csignature
            if(varlist(csignature).contains(sigentry) || oplist(csignature).contains(sigentry) || proclist(csignature).contains(sigentry)) {
              true
            }
            else {
              false
            }
          } catch {
            case t:Typeerror => false
          }
        }
        case None => println(file.specName + " has no spec!"); false
      }
    }
  }

  /**
   * Looks up procname in the file's procedure map. A missing key or a non-NewProc value throws.
   */
  private def convertToOldProc(projectModel: ProjectModel,procname : String, ifile : IFile) : String = {
    val proc_map = projectModel.getProcMap(ifile)
    proc_map(procname).asInstanceOf[NewProc].procsym.name
  }

  private def varlist(csignature : Csignature) : List[Xov] = {
    // The signature lists pair each entry with its comment; only the entries are kept for
    // membership tests.
    csignature.varcommentlist.map(varcomment => varcomment._1)
  }

  private def oplist(csignature : Csignature) : List[Op] = {
    csignature.combinedOpList.map(opcomment => opcomment._1)
  }

  private def proclist(csignature : Csignature) : List[AnyProc] = {
    csignature.proccommentlist.map(proccomment => proccomment._1)
  }

  /**
   * Name reported for this refactoring.
   */
  def getName() = {
    "CodeRenameRefactoring"
  }
}
