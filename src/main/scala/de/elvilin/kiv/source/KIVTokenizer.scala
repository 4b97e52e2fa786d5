/*
 * Lexes KIV source text into terminals and serves them to the editor. The object runs the KIV
 * lexer over a file's text under that file's signature and stores the resulting (terminal, text,
 * range) triples, ending with EOF, in the file model. The class is a JFace token scanner: setRange
 * lexes the requested region, and nextToken hands out tokens from a cache that feed refills.
 * Before each lexer token, feed adds comment and whitespace tokens for the gap in front of it.
 * Ranges are relative to the region start, so setRange must run before nextToken.
 */
package de.elvilin.kiv.source

import java.io.StringReader

import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.ui.Console

import scala.collection.mutable.ListBuffer
import org.eclipse.core.resources.IFile
import org.eclipse.jface.text.rules.{IToken, ITokenScanner, Token}
import org.eclipse.jface.text.IDocument

import kiv.parser.{NewLexer, Parse, Sigalphanum, Sigma, Terminal, Terminals}
import kiv.signature.Currentsig

object KIVTokenizer extends SourceParser with WithSignature {
  def context : String = "tokenizer"

  def parse(text : String, file : IFile, wait : Boolean) {
    val name = file.getName
    val fileModel = file.fileModel
    val basename = file.specName

    withSignatureFor(file) { sig =>
      fileModel.updateTokens(tokenize(text, sig))
    }
  }

  private def tokenize(text : String, sig : Currentsig) : List[(Terminal, String, Range)] = {
    val lexer = new NewLexer(new StringReader(text))
    // The parser exists only so that setSigmvtype can pass the signature to the lexer.
    val parser = new Parse(null, List[Sigalphanum](), List[Sigma](), sig)
    lexer.setSigmvtype(parser)
    val tokens = new ListBuffer[(Terminal, String, Range)]()
    var sym : Terminal = null
    do {
      try {
        sym = lexer.nextToken().asInstanceOf[Terminal]
      } catch {
        case e : Exception => Console.debug.println("lexing failed with exception: " + e);
        sym = new Terminal(Terminals.EOF, 0, 0, 0, 0, null)
      }
      val offset = sym.getPosition()
      val length = sym.getLength()
      val end = offset + length
      // For example, offset 4 and length 3 give the text substring(4, 7) and the range 4 until 7.
      tokens += ((sym, text.substring(offset, end), offset until end))
    } while(sym.getId() != Terminals.EOF)
    tokens.toList
  }
}

class KIVTokenizer extends ITokenScanner with WithSignature {
  def context : String = "reconciler"

  var doc : IDocument = _
  var start : Int = _
  var range : Range = _
  var tokens : List[(Terminal, String, Range)] = List()
  /**
   * The ids are -1 for a comment, -2 for whitespace, and otherwise the terminal id.
   */
  var cache : List[(IToken, Int, Range)] = List()

  /**
   * For example, start 100 and range 4 until 7 give offset 104.
   */
  def getTokenOffset(): Int = start + range.start
  def getTokenLength(): Int = range.length

  def setRange(doc: IDocument, start: Int, length: Int) {
    this.doc = doc
    this.start = start
    // An empty range at 0 makes the first gap start at the region start.
    this.range = 0 until 0
    val file = ResourceLookup.iDocumentToIFile(doc)
    this.tokens = withSignatureFor(file) { sig =>
      KIVTokenizer.tokenize(doc.get(start, length), sig)
    }
    this.cache = List()
  }

  def nextToken(): IToken = {
    // Refills the cache from the next lexer token. Tokens are returned in text order until EOF
    // empties both lists.
    if (cache.isEmpty) feed()
    assert (!cache.isEmpty)
    val (tok, id, range) = cache.head
    cache = cache.tail
    this.range = range
    if (tok.isEOF) assert (tokens.isEmpty && cache.isEmpty)
    val name = if (id >= 0) Terminals.NAMES(id)
              else if (id == -1) "T_COMMENT"
              else "T_WHITESPACE"
    tok
  }

  // position of the first non-whitespace character, or the length if there is none
  def firstNonWhitespace(s : String) : Int = {
    val pos = s.indexWhere(!_.isWhitespace)
    if (pos < 0) s.length else pos
  }

  def feed() {
    val (sym, text, range) = tokens.head
    tokens = tokens.tail
    val id = sym.getId
    val tok = TokenMap.get(id)
    // The cache is built by prepending, so this lexer token comes out after the gap pieces pushed
    // below, and those are pushed in reverse order.
    cache ::= (tok, id, range)

    val prevOffset = this.range.end
    // For example, with prevOffset 7, a token at 15 and the gap "  %xy   ", this gives whitespace
    // 7 until 9, a comment 9 until 12 and whitespace 12 until 15.
    val spaceLength = range.start - prevOffset
    if (spaceLength > 0) {
      // Ranges are relative, but the document needs absolute positions, so start is added.
      val text = doc.get(start + prevOffset, spaceLength)
      val commentStart = prevOffset + firstNonWhitespace(text)
      val commentEnd = commentStart + text.trim().length
      if (commentEnd < range.start)
        cache ::= (Token.WHITESPACE, -2, commentEnd until range.start)
      if (commentStart < commentEnd)
        cache ::= (TokenMap.COMMENT, -1, commentStart until commentEnd)
      if (prevOffset < commentStart)
        cache ::= (Token.WHITESPACE, -2, prevOffset until commentStart)
    }
  }
}
