/*
 * Moves the text selected in an editor into another specification file as an LTK refactoring.
 * Construction records the selected text and its location, and collects every spec file reachable
 * from this file's spec through the project's sub-spec maps, in both directions.
 * checkInitialConditions rejects a missing selection. createChange then builds one composite of
 * two edits: a deletion at the selection in the editor's document, and an insertion of the
 * selected text after the "declarations" token of selectedSpecFile. The location finders and the
 * destination document all read selectedSpecFile, so it has to be assigned before createChange
 * runs.
 */
package de.elvilin.kiv.refactoring

import org.eclipse.ltk.core.refactoring._
import org.eclipse.core.runtime._
import org.eclipse.core.resources.IFile
import org.eclipse.jface.viewers.ISelection
import org.eclipse.jface.text.ITextSelection
import org.eclipse.jface.text.IDocument
import kiv.parser.Location
import org.eclipse.ui.texteditor.ITextEditor
import org.eclipse.ui.texteditor.IDocumentProvider
import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.resources.ResourceProperties._
import org.eclipse.ui.editors.text.TextFileDocumentProvider

/** Refactoring Action which tries to.
 *  1. Extract a selected procedure, to call it in another specification
 *  2. Add this Procedure in the selected Specification
 *  */
class CodeMoveRefactoring(editor : ITextEditor, selection: ISelection, file : IFile) extends Refactoring { 
  /**
   * Stays null when the selection is not a text selection or reading it throws;
   * checkInitialConditions treats that as nothing selected.
   */
  var selectedString : String = _
  var selectedLocation : Location = _
  /**
   * Evaluated during construction, before setSelectionInformation, from the file's specName and
   * the active project's model.
   */
  val relatedSpecFiles : List[IFile] = getAllRelatedSpecs
  
  // Called from the constructor, so the selection fields are filled before LTK asks for any
  // condition check.
  setSelectionInformation()

  /** Extract information out of user selection.
   *  Fill all global variables needed to perform this refactoring.
   */
  def setSelectionInformation() {
    try{
    selection match {      
      case textSelection: ITextSelection =>
        selectedString = textSelection.getText
        // Keeps start line, end line, character offset and length of the selection.
        selectedLocation = new Location(textSelection.getStartLine(),textSelection.getEndLine(),textSelection.getOffset, textSelection.getLength)
      case _ =>
    }
    } catch {
      // Any exception is printed and swallowed, leaving at least selectedLocation null, so the
      // later initial check fails fatally instead of the constructor throwing.
      case exp: Throwable => println(exp)
    }   
  }
  
   // No final checks are made; an empty status means OK.
   override def checkFinalConditions(monitor:IProgressMonitor): RefactoringStatus = {
    new RefactoringStatus()
  }
  
  override def checkInitialConditions(monitor:IProgressMonitor): RefactoringStatus  = {
    println("Check initial conditions")
    val refactoringStatus : RefactoringStatus  = new RefactoringStatus()
    // Either field missing counts as nothing selected; this is a fatal error, which stops the
    // refactoring before createChange.
    if(selectedString == null || selectedLocation == null) {
        println("Initial Conditions not fulfilled")
        refactoringStatus.addFatalError("Nothing selected, which could be extracted")
    } 
    
    refactoringStatus    
  }
  
  override def getName() : String = {
    "CodeMoveRefactoring"
  }
  
  override def createChange(monitor: IProgressMonitor) : Change = {
    val docProv : IDocumentProvider = editor.getDocumentProvider()
    if(docProv == null) return null
    val document : IDocument = docProv.getDocument(editor.getEditorInput)

    // The total amount of work is unknown, so progress is shown as indeterminate.
    monitor.beginTask("Creating change...", IProgressMonitor.UNKNOWN)

    val moveListBuffer = new scala.collection.mutable.ListBuffer[Change]()   
      
    val replaceContent : String = selectedString
    val destinationDocument : IDocument = getDocumentFromDestinationFile()
    
    val locationOfReplaceContent : Location = selectedLocation
    val locationOfInsertDeclaration : Location = findInsertDeclarationLocation
    // Assigned to the field rather than a local so getRangeFromInsertLocation can read it later.
    locationOfInsertReplace = findInsertReplaceLocation
      
    // Delete at source location
    moveListBuffer += new ReplaceTextChange(document, locationOfReplaceContent, "","")
    // Insert at destination location
    moveListBuffer += new InsertTextChange(destinationDocument, locationOfInsertReplace, "", "\n\n"+replaceContent+"\n") 
 
    // Both edits go into one composite, so LTK applies them together as a single change.
    new CompositeChange("composite", moveListBuffer.toArray)
  } 
  
  /** Location right after the "declarations" token of the selected spec file, or position 0 if there is none.
   */
  def findInsertReplaceLocation: Location = {   
    val fileModel = selectedSpecFile.fileModel
    fileModel.tokenizeTokensForFile(selectedSpecFile)
    val declarationsToken = fileModel.findDefinitionToken("declarations")
      
    declarationsToken match {
      case None => new Location(0, 0, 0, 0)
      // Example: a token at position 120 with length 12 gives insertion offset 132; lines and
      // length stay 0.
      case Some(token) => new Location(0, 0, token.location.position + token.location.length, 0)
    }
  } 
  
  var selectedSpecFile : IFile = _
  
  var locationOfInsertReplace : Location = _
  
  /** Location right after the "procedures" token of the selected spec file, or position 0 if there is none.
   */
  def findInsertDeclarationLocation: Location = {
    val fileModel = selectedSpecFile.fileModel
    fileModel.tokenizeTokensForFile(selectedSpecFile)
    val proceduresToken = fileModel.findDefinitionToken("procedures")
      
    proceduresToken match {
      case None => new Location(0, 0, 0, 0)
      case Some(token) => new Location(0, 0, token.location.position + token.location.length, 0)
    }
  }
  
  def getDeclarationContent : String = {
    // @TODO: get the content of the declaration part
    ""
  }
  
  /**
   * Position 0 is also what the finders return when no token exists, so it yields None. Otherwise
   * the range runs from position up to position plus length; finder locations have length 0, so
   * that range is empty.
   */
  def getRangeFromInsertLocation : Option[Range] = {
    if(locationOfInsertReplace.position != 0) {
      Some(new Range(locationOfInsertReplace.position, locationOfInsertReplace.position + locationOfInsertReplace.length, 1))     
    } else {
      None
    }   
  }
 
  /**
   * Union of specs below this one (subSpecs) and above it (subSpecsReversed), with duplicates
   * removed.
   */
  def getAllRelatedSpecs : List[IFile] = {
    val projectModel = ResourceLookup.activeProject.projectModel
    (getAllFilesFromSubSpecs(projectModel.subSpecs, file.specName) ++ 
    getAllFilesFromSubSpecs(projectModel.subSpecsReversed, file.specName)).distinct
  }
  
  /**
   * Depth-first walk that collects the files of each direct sub-spec, then recurses into each of
   * them. Example: with A -> [B] and B -> [], a call for A returns B's file. map(name) throws
   * NoSuchElementException for a name the map lacks.
   */
  def getAllFilesFromSubSpecs(map : Map[String, List[String]], name : String) : List[IFile] = {
    val subSpecs = map(name)    
    if(subSpecs.isEmpty) {
      getFilesFromSpecNames(subSpecs)
    } else {
      getFilesFromSpecNames(subSpecs) ++ subSpecs.flatMap(subSpec => getAllFilesFromSubSpecs(map, subSpec)) 
    }
  }
  
  def getFilesFromSpecNames(names : List[String]) : List[IFile] = {
    val filesOrLibraries = names.map(name => ResourceLookup.specFileOrLibrary(name))
    val listbuffer = new scala.collection.mutable.ListBuffer[IFile]()
    // Only Left results, which are spec files, are kept; Right results (libraries) are dropped.
    filesOrLibraries.foreach(fileOrLibrary => fileOrLibrary match {
      case Left(file) => listbuffer += file
      case Right(_) => 
    })
    listbuffer.toList
  }
  
  def getDocumentFromDestinationFile() : IDocument = {
    if(selectedSpecFile == null) return null
    val provider : IDocumentProvider = new TextFileDocumentProvider()
    // TextFileDocumentProvider returns a document only for connected elements, so connect must
    // come before getDocument.
    provider.connect(selectedSpecFile)
    provider.getDocument(selectedSpecFile)
  }
}
