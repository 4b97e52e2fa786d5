/*
 * Provides the text editor for spec files: it names its tab after the spec folder and file,
 * repaints whenever the file's model changes, and follows font, colour and syntax preferences. The
 * constructor registers the editor as a listener on the theme font registry and the plugin
 * preference store, and dispose removes both, together with the model observer added in
 * doSetInput. Moving the cursor can place text markers on each token that the token under the
 * cursor asks to mark, and state in the companion object lets it skip the rebuild while the same
 * token stays selected. The companion also opens files, optionally selecting a range.
 */
package de.elvilin.kiv.ui.editors

import org.eclipse.core.resources.IFile
import org.eclipse.core.filesystem.IFileStore
import org.eclipse.ui.ide.IDE
import org.eclipse.jface.text.source.DefaultCharacterPairMatcher
import org.eclipse.jface.util.{ IPropertyChangeListener, PropertyChangeEvent }
import org.eclipse.ui.texteditor.{ ITextEditor, SourceViewerDecorationSupport }
import org.eclipse.ui.PlatformUI
import org.eclipse.jface.text.ITextSelection
import org.eclipse.ui.part.FileEditorInput
import org.eclipse.swt.widgets.Composite

import de.elvilin.kiv.{ KIVPlugin, Settings }
import de.elvilin.kiv.resources.{ FileModel, Marker, ResourceProperties, ResourceLookup }
import de.elvilin.kiv.source.{ Configuration, TokenMap }
import de.elvilin.kiv.ui.Console
import de.elvilin.kiv.ui.outline.FileOutlinePage

import org.eclipse.ui._
import org.eclipse.swt.widgets.Display

/**
 * Construction does more than set up: it brings up the Problems view, swallowing a
 * PartInitException so the editor still opens, and it shows the console.
 */
class FileEditor extends TextEditorWithOutline with IPropertyChangeListener {
  // Bracket matching is on by default, and these keys are the ones handed to the matching painter
  // in configureSourceViewerDecorationSupport.
  getPreferenceStore.setDefault(Settings.EDITOR_MATCHING_BRACKETS, true)
  getPreferenceStore.setDefault(Settings.EDITOR_MATCHING_BRACKETS_COLOR, Settings.EDITOR_MATCHING_BRACKETS_COLOR_VALUE)

  val themeManager = PlatformUI.getWorkbench().getThemeManager()
  val currentTheme = themeManager.getCurrentTheme()
  val fontRegistry = currentTheme.getFontRegistry()
  fontRegistry.addListener(this)

  val preferences = KIVPlugin.getDefault().getPreferenceStore()
  preferences.addPropertyChangeListener(this)
  
  try {
    ResourceLookup.activePage.showView(IPageLayout.ID_PROBLEM_VIEW);
  } catch {
    case _: PartInitException =>
  }
  
  Console.showConsole()

  setSourceViewerConfiguration(new Configuration(this))

  def getOutline() = new FileOutlinePage(this)

  /**
   * Ignores which model changed and only schedules a repaint; it is kept in one val so dispose can
   * remove the very instance that doSetInput added.
   */
  private val repaint: FileModel => Unit = _ => invalidateText

  /**
   * Yields null for inputs that are not workspace files, so every caller checks for null before
   * using the result.
   */
  def getFile() = this.getEditorInput() match {
    case file: FileEditorInput => file.getFile
    case _ => null
  }

  /**
   * Posts the repaint to the UI thread with asyncExec, so model observers and listeners may call
   * it from any thread. The viewer is looked up only when the runnable runs, and nothing happens
   * if it is null at that point.
   */
  def invalidateText(): Unit = {
    object invalidateTextPresentation extends Runnable {
      override def run = {
        val sourceViewer = getSourceViewer()
        if (sourceViewer != null)
          sourceViewer.invalidateTextPresentation()
      }
    }
    val display = Display.getDefault()
    if (display != null)
      display.asyncExec(invalidateTextPresentation)
  }

  override protected def doSetInput(input: IEditorInput): Unit = {
    super.doSetInput(input)

    val file = getFile
    if (file == null) return

    // The tab shows the parent folder and the file name cut at its last dot: a file "a.b.c" in
    // folder "s" gives "s a.b", and a name without a dot is kept whole.
    val fileName = file.getName()
    var index = fileName.lastIndexOf('.')
    val description = if (index >= 0) fileName.substring(0, index)
    else fileName
    val spec = file.getParent()
    val specName = spec.getName()
    setPartName(s"$specName $description");

    // Every change of the file model repaints this editor. The observer is one function, so
    // setting the input again adds it once, and dispose removes it.
    ResourceProperties.toResourceProperties(file).fileModel.observers += repaint
  }

  override def dispose(): Unit = {
    fontRegistry.removeListener(this)
    preferences.removePropertyChangeListener(this)
    if (getFile != null) ResourceProperties.toResourceProperties(getFile).fileModel.observers -= repaint
    super.dispose()
  }

  override protected def configureSourceViewerDecorationSupport(support: SourceViewerDecorationSupport) {
    super.configureSourceViewerDecorationSupport(support)

    val matcher = new DefaultCharacterPairMatcher(Settings.EDITOR_BRACKET_MATCH_PAIRS)
    support.setCharacterPairMatcher(matcher)
    support.setMatchingCharacterPainterPreferenceKeys(Settings.EDITOR_MATCHING_BRACKETS, Settings.EDITOR_MATCHING_BRACKETS_COLOR)
  }

  /**
   * Handles font registry and preference events alike, without checking which property changed: it
   * reapplies the font, rereads syntax colours into TokenMap and repaints.
   */
  override def propertyChange(event: PropertyChangeEvent): Unit = {
    setFont()
    TokenMap.readSyntaxhighlightFromPreferenceStore()
    invalidateText

  }

  /**
   * The font can only be set once super has created the source viewer.
   */
  override def createPartControl(parent: Composite): Unit = {
    super.createPartControl(parent)
    setFont()
  }

  /**
   * Reapplies the theme font after the mode switch so the widget keeps it.
   */
  override def setBlockSelectionMode(enable: Boolean): Unit = {
    super.setBlockSelectionMode(enable);
    setFont()
  }

  def setFont() = {
    val font = fontRegistry.get("de.elvilin.kiv.ui.editors.editorTheme.fontDefinition")
    val sourceviewer = getSourceViewer()
    if (sourceviewer != null)
      sourceviewer.getTextWidget().setFont(font)
  }
  
  
    // Occurrence marking runs on each cursor move, but only while the setting is enabled.
    override def handleCursorPositionChanged(): Unit = {
    super.handleCursorPositionChanged()
    if(Settings.doHighlightVariables()){
    	markVariableOccurrences()
    }
  }

  def markVariableOccurrences(): Unit = {
    // The start offset of the selection, which is the caret position when nothing is selected, is
    // looked up in the file model.
    val curPos = getSelectionProvider().getSelection().asInstanceOf[ITextSelection].getOffset()
    if (getFile != null) {
      val selectedToken = ResourceProperties.toResourceProperties(getFile).fileModel.tokenAt(curPos)
      val selected = selectedToken match {
        case None => {
        	Marker.deleteMarkers(getFile, Marker.TEXT_MARKER_ID)
        	//dummy value that is not shown, just needs to be set so the same variable can be highlighted again
        	FileEditor.lastTokenId = -1
        	FileEditor.lastTokenString = ""
        	return;
        }
        case Some(s) => s
      }
      val tokenString = selected.stringPresentation
      // Tokens of one kind share their Eclipse token, so its hash stands for the kind.
      val selectedTokenId = selected.eclipseToken.hashCode

      // lastTokenId, lastTokenString and lastFile live in the companion object and are shared by
      // every open editor. Markers are rebuilt only when the token under the cursor differs in id,
      // text or file from the last one recorded.
      if (!FileEditor.lastTokenString.equals(tokenString) || FileEditor.lastTokenId != selectedTokenId || FileEditor.lastFile != getFile) {
        FileEditor.lastTokenString = tokenString
        FileEditor.lastTokenId = selectedTokenId
        FileEditor.lastFile = getFile

        Marker.deleteMarkers(getFile, Marker.TEXT_MARKER_ID)
        val tokens = ResourceProperties.toResourceProperties(getFile).fileModel.tokens
        // Old markers are already deleted at this point, so moving onto a token that marks no
        // occurrences just clears the highlights.
        if (!selected.markOccurrences) return
        
        // Each token that the selected token accepts gets a variable marker over its range in the
        // file.
        val tokensToHighlight = tokens.filter(selected.markOccurrence(_))
        for (t <- tokensToHighlight) Marker.createVariableMarker(getFile, t.location.toRange)
      }
    }
  }
}

/**
 * Holds the editor id and the state that markVariableOccurrences compares against; the starting
 * values match the ones it sets when no token is under the cursor.
 */
object FileEditor {
  val FILE_EDITOR_ID = "de.elvilin.kiv.ui.editors.fileEditor"
  var lastTokenId = -1
  var lastTokenString = ""
  var lastFile: IFile = null

  /**
   * Opens the file on the active page with the editor registered as the default for its file name.
   */
  def openFile(file: IFile): Unit = {
    val desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(file.getName())
    val page = ResourceLookup.activePage
    page.openEditor(new FileEditorInput(file), desc.getId())
  }

  def openFile(file: IFile, cursor: Option[Range]): Unit = {
    val desc = PlatformUI.getWorkbench().getEditorRegistry().getDefaultEditor(file.getName())
    val page = ResourceLookup.activePage
    val editor = page.openEditor(new FileEditorInput(file), desc.getId()).asInstanceOf[ITextEditor]
    // With no cursor the method returns here, after opening the editor and without selecting
    // anything.
    val cursorRange = cursor.getOrElse(return)
    editor.selectAndReveal(cursorRange.start, cursorRange.length)
  }

  /**
   * Workspace files go through the cursor-aware overload; a file store outside the workspace is
   * opened through IDE, and the cursor is not applied.
   */
  def openFile(file: Either[IFile, IFileStore], cursor: Option[Range]): Unit = file match {
    case Left(f) => openFile(f, cursor)
    case Right(store) => IDE.openEditorOnFileStore(ResourceLookup.activePage, store)
  }
}
