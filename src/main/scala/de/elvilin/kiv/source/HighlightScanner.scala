/*
 * Colours editor text with rules tried in order. A word rule paints each listed keyword blue. Text
 * between "(:" and ":)" on one line, and text from ";;" to the end of the line, is painted dark
 * green. Runs of whitespace are grouped into one token. The keyword list and both tokens are
 * shared by every scanner instance.
 */
package de.elvilin.kiv.source

import org.eclipse.jface.text.rules.Token
import org.eclipse.jface.text.TextAttribute
import org.eclipse.jface.text.rules.WordRule
import org.eclipse.jface.text.rules.IWordDetector
import org.eclipse.jface.text.rules.RuleBasedScanner
import de.elvilin.kiv.resources.Colors
import org.eclipse.jface.text.rules.SingleLineRule
import org.eclipse.jface.text.rules.EndOfLineRule
import org.eclipse.jface.text.rules.WhitespaceRule
import org.eclipse.jface.text.rules.IWhitespaceDetector

object HighlightScanner {
      val KEYWORDS = Array("abort", "actualize", "instantiate", "axioms", "begin",
    		  			 "by", "comment", "constants", "data", "declaration",
    		  			 "else", "end", "enrich", "export", "functions", "generated",
    		  			 "generic", "if", "import", "induction", "lemmas", "module",
    		  			 "morphism", "mapping", "order", "parameter", "predicates",
    		  			 "procedures", "refinement", "remarks", "rename", "size",
    		  			 "skip", "sorts", "specification", "then", "union", "used",
    		  			 "for", "using", "variables", "with", "while", "do")
    
    val KEYWORD = new Token(new TextAttribute(Colors.BLUE))
    val COMMENT = new Token(new TextAttribute(Colors.DARK_GREEN))
}

class HighlightScanner extends RuleBasedScanner {  
  /**
   * Identifiers that are not keywords get Token.WHITESPACE, so they are consumed whole and stay
   * unstyled, and a keyword inside a longer identifier is not coloured.
   */
  val rule = new WordRule(new IWordDetector() {
	def isWordStart(c : Char) = Character.isJavaIdentifierStart(c)
	def isWordPart(c : Char) = Character.isJavaIdentifierPart(c)
  }, Token.WHITESPACE)
  
  import HighlightScanner._
  KEYWORDS.foreach(rule.addWord(_, KEYWORD))
  
  setRules(Array(
    rule,
    new SingleLineRule("(:", ":)", COMMENT),
    new EndOfLineRule(";;", COMMENT),
	new WhitespaceRule(new IWhitespaceDetector() {
	  def isWhitespace(c : Char) = Character.isWhitespace(c)
	})): _*)
}
