package de.elvilin.kiv.ui.handlers

import org.eclipse.jface.text.Document
import org.junit.Assert._
import org.junit.Test

class CommentHandlerTest {
  val handler = new CommentHandler
  /** Whether the text is taken as commented, for a selection (from, until) or, if from == until, for the caret at from. */
  def commented(text: String, from: Int, until: Int) = handler.isMultiLineCommented(from, from, until - from, new Document(text))

  @Test def selectedComments(): Unit = {
    assertEquals((true, true, 1, 4, 3), commented("x(:a:)", 0, 6))
    assertFalse(commented("y(:a:) x (:b:)", 0, 14)._1)
  }

  @Test def commentAroundCaret(): Unit = {
    assertEquals((true, false, 1, 7, 6), commented("x(:ab:)y", 4, 4))
    assertEquals((true, false, 0, 4, 4), commented("(::)", 0, 0))
    assertFalse(commented("(:a:) x (:b:)", 6, 6)._1)
    assertFalse(commented("(:a:) (:b:)", 5, 5)._1)
  }
}
