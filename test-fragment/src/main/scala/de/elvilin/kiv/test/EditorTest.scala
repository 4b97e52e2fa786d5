package de.elvilin.kiv.test

import java.nio.file.Files
import de.elvilin.kiv.Settings
import de.elvilin.kiv.resources.{Import, Marker}
import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.source.Configuration
import de.elvilin.kiv.source.parser.DeclaredVariableToken
import de.elvilin.kiv.ui.editors.FileEditor
import de.elvilin.kiv.ui.outline.FileOutlinePage
import org.eclipse.core.resources.{IMarker, IProject, IResource, ResourcesPlugin}
import org.eclipse.core.runtime.{IAdaptable, Path}
import org.eclipse.core.runtime.jobs.Job
import org.eclipse.jface.text.{IDocument, ITextOperationTarget, Region}
import org.eclipse.jface.text.source.ISourceViewer
import org.eclipse.jface.viewers.StructuredSelection
import org.eclipse.swt.custom.StyledText
import org.eclipse.swt.graphics.RGB
import org.eclipse.swt.widgets.{Control, Tree}
import org.eclipse.ui.{IPageLayout, PlatformUI}
import org.eclipse.ui.handlers.IHandlerService
import org.eclipse.ui.ide.IDE
import org.eclipse.ui.navigator.CommonNavigator
import org.eclipse.ui.views.contentoutline.ContentOutline

object EditorTest {
  val SPEC = "specs/count/specification.utf8"

  /** The example project as editor-example, made as the import wizard makes it, with count patterns and formulas. */
  lazy val project: IProject = {
    val dir = Projects.copy("example").toPath
    def write(path: String, text: String) = Files.write(dir.resolve(path), text.getBytes("UTF-8"))
    write("specs/count/patterns.utf8", "patterns\n  \u22a6 len($t) = zero;\n")
    write("specs/count/formulas.utf8", "formulas\n  f-len: len(x) = zero;\n")
    val im = new Import("editor-example", "", new Path(dir.toString), null)
    im.createProject()
    Job.getJobManager.join(ResourcesPlugin.FAMILY_AUTO_BUILD, null)
    im.project()
  }

  def page = PlatformUI.getWorkbench.getActiveWorkbenchWindow.getActivePage

  /** Opens path, in a fresh editor, once its parse has given tokens. */
  def open(path: String): FileEditor = {
    val file = project.getFile(path)
    val e = Runner.ui { page.closeAllEditors(false); IDE.openEditor(page, file).asInstanceOf[FileEditor] }
    waitFor("tokens of " + path)(file.fileModel.getSpecAnalyzer.isDefined && file.fileModel.tokens.nonEmpty)
    e
  }

  def waitFor(what: String)(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + 15000
    while (!Runner.ui(cond)) {
      if (System.currentTimeMillis > end) throw new AssertionError("timed out waiting for " + what)
      Thread.sleep(100)
    }
  }

  def doc(e: FileEditor): IDocument = e.getDocumentProvider.getDocument(e.getEditorInput)
  def viewer(e: FileEditor) = (e: IAdaptable).getAdapter(classOf[ITextOperationTarget]).asInstanceOf[ISourceViewer]
  def widget(e: FileEditor) = (e: IAdaptable).getAdapter(classOf[Control]).asInstanceOf[StyledText]
  def markers(e: FileEditor, id: String) =
    e.getFile.findMarkers(id, false, IResource.DEPTH_ZERO).toList.map(m => (m.getAttribute(IMarker.CHAR_START).asInstanceOf[Int], String.valueOf(m.getAttribute(IMarker.MESSAGE))))
  def colour(e: FileEditor, word: String) =
    Option(widget(e).getStyleRangeAtOffset(doc(e).get.indexOf(word))).flatMap(r => Option(r.foreground)).map(_.getRGB)
  def active = Runner.ui(page.getActiveEditor.getTitle)
  def command(id: String) = Runner.ui(PlatformUI.getWorkbench.getService(classOf[IHandlerService]).executeCommand(id, null))
  def linkTexts(e: FileEditor, offset: Int) =
    Runner.ui(new Configuration(e).getHyperlinkDetectors(viewer(e))(0).detectHyperlinks(viewer(e), new Region(offset, 0), true)).toList
}

class EditorTest {
  import EditorTest._

  /** A specification file opens in the KIV editor, titled "<spec> <file>", and shows the Problems view and the console. */
  def testOpening(): Unit = {
    val e = open(SPEC)
    Runner.ui {
      assert(e.getPartName == "count specification", e.getPartName)
      assert(page.findView(IPageLayout.ID_PROBLEM_VIEW) != null && page.findView("org.eclipse.ui.console.ConsoleView") != null)
    }
  }

  /** Keywords, sorts, theorem names and, once parsed, typed meta-variables get their colours, the keyword colour from the preferences. */
  def testColouring(): Unit = {
    val p = open("specs/count/patterns.utf8")
    Runner.ui(doc(p).replace(doc(p).getLength, 0, "  \u22a6 len($u) = zero;\n"))
    waitFor("the colour of $u")(colour(p, "$u") == Some(new RGB(184, 124, 204)))
    val e = open(SPEC)
    waitFor("theorem colour")(colour(e, "len-nil") == Some(new RGB(0, 0, 100)))
    Runner.ui(assert(colour(e, "enrich") == Some(new RGB(127, 0, 85)) && colour(e, "list \u2192") == Some(new RGB(192, 0, 0))))
    val store = de.elvilin.kiv.KIVPlugin.getDefault.getPreferenceStore
    val key = Settings.TOKEN_NAME_MAP(Settings.KEYWORD) + Settings.SYNTAX_COLOR
    Runner.ui(store.setValue(key, "1, 2, 3"))
    try waitFor("keyword colour from the preferences")(colour(e, "enrich") == Some(new RGB(1, 2, 3)))
    finally Runner.ui(store.setToDefault(key))
  }

  /** Typing places error markers at their range and updates the file model; the warnings stay in place. */
  def testReconciling(): Unit = {
    val e = open(SPEC)
    val d = doc(e)
    val zero = d.get.indexOf("zero;")
    Runner.ui(assert(markers(e, Marker.WARNING_MARKER_ID).map(_._1).sorted == List(d.get.indexOf("y))"), d.get.indexOf("s;\ndecl"), d.get.indexOf("x = tl"))))
    Runner.ui(d.replace(zero, 4, "zeroo"))
    waitFor("the error marker")(markers(e, Marker.ERROR_MARKER_ID) == List((zero, "unknown name zeroo")))
    Runner.ui(d.replace(zero, 5, "zero;\n  len-two: \u22a6 zero = zero"))
    waitFor("the new axiom")(markers(e, Marker.ERROR_MARKER_ID).isEmpty &&
      e.getFile.fileModel.getPreSpecificationOrSequents.get.left.get.allPreTheorems.map(_.theoremname.str).contains("len-two"))
  }

  /** The outline lists axioms and declarations, follows typing, and selecting an entry selects its name; sequents list their theorems. */
  def testOutline(): Unit = {
    val e = open(SPEC)
    def tree = page.showView(IPageLayout.ID_OUTLINE).asInstanceOf[ContentOutline].getCurrentPage.asInstanceOf[FileOutlinePage].getControl.asInstanceOf[Tree]
    def entries = tree.getItems.toList.map(i => i.getText -> i.getItems.toList.map(_.getText))
    waitFor("the outline")(entries == List("Axioms" -> List("len-nil", "len-cons"), "Declarations" -> List("len-rec", "count-loop"), "Assertions" -> Nil))
    Runner.ui(doc(e).replace(doc(e).get.indexOf("declaration"), 0, "rec-two: \u22a6 zero = zero;\n"))
    waitFor("the new axiom in the outline")(entries.head == "Axioms" -> List("len-nil", "len-cons", "rec-two"))
    Runner.ui {
      val outline = page.showView(IPageLayout.ID_OUTLINE).asInstanceOf[ContentOutline].getCurrentPage.asInstanceOf[FileOutlinePage]
      outline.setSelection(new StructuredSelection(tree.getItems()(1).getItems()(0).getData))
      val r = e.getHighlightRange
      assert((r.getOffset, r.getLength) == (doc(e).get.indexOf("len-rec:"), 7), r)
    }
    open("specs/count/sequents.utf8")
    waitFor("the theorems in the outline")(entries == List("Theorems" -> List("len-app", "len-zero", "count-len", "len-some")))
  }

  /** The text hover gives the declarations of operations, variables and procedures; the ruler hover the error there. */
  def testHovers(): Unit = {
    val e = open(SPEC)
    val v = viewer(e)
    val hover = Runner.ui(new Configuration(e).getTextHover(v, IDocument.DEFAULT_CONTENT_TYPE))
    def info(word: String) = Runner.ui(hover.getHoverInfo(v, hover.getHoverRegion(v, doc(e).get.indexOf(word))))
    assert(info("len(nil)") == "operations\n\tlen: list \u2192 nat", info("len(nil)"))
    assert(info("x = nil") == "variables\n\tx: list" && info("len#(x") == "procedures\n\tlen# (list; nat)", info("len#(x"))
    Runner.ui(doc(e).replace(doc(e).get.indexOf("zero;"), 4, "zeroo"))
    waitFor("the error on the ruler")(new Configuration(e).getAnnotationHover(v).getHoverInfo(v, 7) == "unknown name zeroo")
    Runner.ui(assert(new Configuration(e).getAnnotationHover(v).getHoverInfo(v, 8) == "Nothing to see here")) // the line below
  }

  /** Links open a specification's files, jump to a definition and insert the recursive definition after "axioms". */
  def testHyperlinks(): Unit = {
    var e = open(SPEC)
    def nat = linkTexts(e, doc(e).get.indexOf("nat,"))
    assert(nat.map(_.getHyperlinkText) == List("nat specification"), nat.map(_.getHyperlinkText)) // no sequents file yet
    Runner.ui(project.getFile("specs/nat/sequents.utf8").create(new java.io.ByteArrayInputStream("lemmas\n  zero-zero: \u22a6 zero = zero;\n".getBytes("UTF-8")), true, null))
    assert(nat.map(_.getHyperlinkText) == List("nat specification", "nat sequents"), nat.map(_.getHyperlinkText))
    Runner.ui(nat(1).open())
    assert(active == "nat sequents", active)
    e = open(SPEC)
    val len = linkTexts(e, doc(e).get.indexOf("len(cons"))
    assert(len.map(_.getHyperlinkText).filterNot(_.startsWith("---")) ==
      List("Jump to definition: len", "Select position for recursive definition:", "position 0: list"), len.map(_.getHyperlinkText))
    Runner.ui(len.head.open())
    val sel = Runner.ui(e.getSelectionProvider.getSelection.asInstanceOf[org.eclipse.jface.text.ITextSelection])
    assert(sel.getText == "len-nil", sel.getText)
    Runner.ui(len.last.open())
    val text = Runner.ui(doc(e).get).replaceAll("\\s+", " ")
    assert(text.contains("axioms len-base-0: len(nil) = _0; len-rec-0: len(cons("), text)
  }

  /** Content assist offers symbols after a backslash, selectors after a dot, and operations and procedure templates after a space. */
  def testContentAssist(): Unit = {
    val e = open(SPEC)
    val d = doc(e)
    val proc = Runner.ui(new Configuration(e).getContentAssistant(viewer(e)).getContentAssistProcessor(IDocument.DEFAULT_CONTENT_TYPE))
    def proposals(typed: String) = Runner.ui {
      val at = d.get.indexOf(" used for")
      d.replace(at, 0, typed)
      proc.computeCompletionProposals(viewer(e), at + typed.length).toList.map(_.getDisplayString)
    }
    Runner.ui(d.replace(d.get.indexOf("\n  procedures"), 0, " .rest : list \u2192 list;"))
    waitFor("the selector .rest")(e.getFile.getProject.projectModel.getSpec("count").get.specfcts.exists(_.opstring == ".rest"))
    assert(proposals(" x.") == List(".rest: list"), proposals(" x."))
    assert(proposals(" \\fo") == List("forall \u2200"), proposals(" \\fo"))
    assert(proposals(" le") == List("len list \u2192 nat", "len#", "len# (list; nat)"), proposals(" le"))
  }

  /** With the caret on a variable, every occurrence of it is marked and highlighted, and stays so while typing below. */
  def testOccurrences(): Unit = {
    val e = open(SPEC)
    assert(Settings.doHighlightVariables())
    val xs = Runner.ui(e.getFile.fileModel.tokens.collect { case t: DeclaredVariableToken if t.stringPresentation == "x" => t.location.position })
    Runner.ui(e.selectAndReveal(0, 0)) // in the comment: no token, so no occurrences
    Runner.ui(e.selectAndReveal(xs(2), 0))
    waitFor("the occurrence markers")(markers(e, Marker.TEXT_MARKER_ID).map(_._1).sorted == xs.sorted)
    waitFor("the highlights")(xs.forall(x => widget(e).getStyleRangeAtOffset(x).background != null))
    Runner.ui {
      doc(e).replace(doc(e).getLength, 0, "\n") // colours the last line again, at once
      assert(xs.forall(x => widget(e).getStyleRangeAtOffset(x).background != null))
    }
    // then an x in another editor: its occurrences there are marked too
    val s = Runner.ui(IDE.openEditor(page, project.getFile("specs/count/sequents.utf8")).asInstanceOf[FileEditor])
    waitFor("tokens of the sequents")(s.getFile.fileModel.tokens.nonEmpty)
    val sxs = Runner.ui(s.getFile.fileModel.tokens.collect { case t: DeclaredVariableToken if t.stringPresentation == "x" => t.location.position })
    Runner.ui { page.activate(e); e.selectAndReveal(0, 0); e.selectAndReveal(xs(2), 0); page.activate(s); s.selectAndReveal(sxs.head, 0) }
    waitFor("the occurrence markers in the sequents")(markers(s, Marker.TEXT_MARKER_ID).map(_._1).sorted == sxs.sorted)
  }

  /** Go to definition, Open specification and Toggle open the file under the caret or beside; Toggle leaves a patterns file alone. */
  def testNavigationCommands(): Unit = {
    def at(word: String)(id: String) = { val e = open(SPEC); Runner.ui(e.selectAndReveal(doc(e).get.indexOf(word), 0)); command(id); active }
    assert(at("zero;")("de.elvilin.kiv.ui.commands.gotoDefinition") == "nat specification")
    assert(at("nat,")("de.elvilin.kiv.ui.commands.openSpec") == "nat specification")
    assert(at("len")("de.elvilin.kiv.ui.commands.toggleSpecSequents") == "count sequents")
    open("specs/count/patterns.utf8")
    command("de.elvilin.kiv.ui.commands.toggleSpecSequents")
    assert(active == "count patterns", active)
  }

  /** Open patterns and Open formulas open the files beside the one selected in the KIV projects view. */
  def testOpenPatternsFormulas(): Unit = {
    def opened(id: String) = {
      Runner.ui {
        page.closeAllEditors(false)
        val nav = page.showView("de.elvilin.kiv.ui.navigator.view").asInstanceOf[CommonNavigator]
        nav.selectReveal(new StructuredSelection(project.getFile(SPEC)))
      }
      command(id)
      active
    }
    assert(opened("de.elvilin.kiv.ui.commands.open_patterns") == "count patterns")
    assert(opened("de.elvilin.kiv.ui.commands.open_formulas") == "count formulas")
  }

  /** Parse marks the errors of the editor's text at once. */
  def testParse(): Unit = {
    val e = open(SPEC)
    val zero = doc(e).get.indexOf("zero;")
    val found = Runner.ui {
      doc(e).replace(zero, 4, "zeroo")
      command("de.elvilin.kiv.ui.commands.parse")
      markers(e, Marker.ERROR_MARKER_ID)
    }
    assert(found == List((zero, "unknown name zeroo")), found)
  }

  /** The comment commands toggle ;; before an indented line and (: :) around the caret's line. */
  def testComments(): Unit = {
    val e = open("specs/count/formulas.utf8")
    val d = doc(e)
    Runner.ui(d.set("formulas\n  ;; f: zero = zero;\n(:a:) x (:b:)\n"))
    Runner.ui(e.selectAndReveal(12, 0))
    command("de.elvilin.kiv.ui.commands.commentSingleLine")
    Runner.ui(e.selectAndReveal(d.get.indexOf("x "), 0))
    command("de.elvilin.kiv.ui.commands.commentMultiLine")
    assert(Runner.ui(d.get) == "formulas\n  f: zero = zero;\n(:(:a:) x (:b:):)\n", Runner.ui(d.get))
  }
}
