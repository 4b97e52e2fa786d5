/*
 * Shows a scrollable palette of symbol buttons in labelled rows. Clicking a button replaces the
 * active text editor's current selection with that symbol. createPartControl stacks one wrapping
 * horizontal row per entry of lines, and the view itself is the mouse-up listener of every button.
 * handleEvent takes the offset and length from the active editor's selection but writes into
 * ResourceLookup.document.
 */
package de.elvilin.kiv.ui.viewers

import org.eclipse.jface.text.ITextSelection
import org.eclipse.swt.SWT
import org.eclipse.swt.custom.ScrolledComposite
import org.eclipse.swt.layout.RowLayout
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Listener
import org.eclipse.ui.PlatformUI
import org.eclipse.ui.part.ViewPart
import org.eclipse.ui.texteditor.ITextEditor

import de.elvilin.kiv.resources.ResourceLookup

object SymbolView {
  val SYMBOL_VIEW_ID = "de.elvilin.kiv.ui.views.symbols"
}

class SymbolView extends ViewPart with Listener {

  override def createPartControl(parent: Composite) {
    val sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER)
    val c = new Composite(sc, SWT.NONE)
    sc.setContent(c)
    
    val vl = new RowLayout()
    vl.`type` = SWT.VERTICAL
    c.setLayout(vl)
    
    // lines is declared further down, but it is set while the view is constructed, before the
    // workbench calls this method.
    lines foreach { case (name, content) =>
      val d = new Composite(c, SWT.NONE)
      val hl = new RowLayout
      hl.`type` = SWT.HORIZONTAL
      hl.wrap = true
      d.setLayout(hl)
      
      val l = new Label(d, SWT.LEFT)
      l.setText("" + name)
      // content is a String, so each character becomes its own button.
      content foreach { sym =>
        val b = new Button(d, SWT.PUSH)
        b.setText("" + sym)
        b.addListener(SWT.MouseUp, this)
      }
      d pack
    }
    
    c.pack()
    // A ScrolledComposite does not size its content itself, so the content is set to its preferred
    // size.
    c setSize (c.computeSize(SWT.DEFAULT, SWT.DEFAULT))
  }

  override def setFocus() = {}
  
  override def handleEvent(event: Event) {
    try { 
      PlatformUI.getWorkbench.getActiveWorkbenchWindow.getActivePage.getActiveEditor match {
        case editor: ITextEditor => 
          val provider = editor.getSelectionProvider
          provider.getSelection match {
            case selection: ITextSelection =>
              val offset = selection.getOffset
              val length = selection.getLength
              val doc = ResourceLookup.document
              // A zero-length selection makes this a plain insert at the caret.
              doc replace (offset, length, event.widget.asInstanceOf[Button].getText)
            case _ =>
          }
        case _ => 
      }
    } catch {
      // Any failure, such as having no active window or page, is swallowed, so the click has no
      // effect.
      case e: Exception =>
    }
  }
  
  /**
   * Each pair is a row label and a string whose characters become that row's buttons.
   */
  val lines = Array[(String, String)](
    ("logic", "→←↑↓↔¬∧∨⊦"),
    ("num", "≠≤≥≡∞∫"), 
    ("greek", "αβγδεζηθικλμνξπρστφχψω"),
    ("Greek", "ΓΔΛΞΠΣΦΨΩ"),
    ("set", "∀∃×∅∈∋⊆⊇⊂⊃∪∩"),
    ("sem", "⇔⇒⊧⇐⟦⟧⊤⊥"),
    ("dom", "⊑⊒⊏⊐⊔⊓"),
    ("dl",  "⟨⟩⦉⦊"),
    ("tl",  "∥○□◇●"), 
    ("misc", "⌈⌉⌊⌋≪≫⌜⌝⊕⊖⊗⊘⊙△")
  )
  
}
