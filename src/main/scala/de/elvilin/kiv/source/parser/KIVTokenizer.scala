/*
 * Turns source text into KIV tokens by running the KIV lexer against the project's signature. The
 * tokens are then stored in a file model or handed out to the editor as an Eclipse token scanner.
 * Tokenizing lexes until end of input and turns procedure symbols known to the project into
 * procedure tokens. It splits old and primed variables into a variable token and a suffix token,
 * and takes the analyzer's token for a range over a raw one. The scanner class retokenizes the
 * whole document on setRange, then fills the gaps between tokens with whitespace and comment
 * tokens as nextToken asks for them.
 */
package de.elvilin.kiv.source.parser

import org.eclipse.jface.text.IDocument
import org.eclipse.core.resources.IFile
import scala.collection.mutable.ListBuffer
import kiv.signature.Parsersig
import org.eclipse.jface.text.rules.{IToken, ITokenScanner}
import kiv.util._
import kiv.parser._
import de.elvilin.kiv.resources._
import de.elvilin.kiv.resources.ResourceProperties._
import java.io.StringReader
import de.elvilin.kiv.ui.Console
import de.elvilin.kiv.source.TokenMap
import org.eclipse.core.resources.IResource

object KIVTokenizer {

  /**
   * Tokenizes from offset 0 and replaces the file model's token list with the result.
   */
  def parse(text: String, file: IFile): Unit = {
    val tokens = tokenize(text, Some(file), 0)
    file.fileModel.updateTokens(tokens)
  }

  def parse(text: String, file: IFile, prespec: PreSpec): Unit = {
    val tokens = tokenize(text, Some(file), 0)
    file.fileModel.updateTokens(tokens)
  }

  def parse(text: String, file: IFile, theoremlist: List[PreTheorem]): Unit = {
    val tokens = tokenize(text, Some(file), 0)
    file.fileModel.updateTokens(tokens)
  }

  /**
   * startPosition is added to every terminal position, so a terminal at 3 with length 4 and
   * startPosition 0 gets range 3 until 7 and the text substring(3, 7).
   */
  private def tokenize(text: String, file: Option[IFile], startPosition: Int): List[KIVToken] = {
    val projectModel = file map (_.getProject.projectModel)
    val signatureAfter = projectModel map (_.signatureAfter(file.get))
    // Uses the signature in effect after this file, or the empty global signature when there is no
    // file.
    val psig: Parsersig = signatureAfter getOrElse kiv.signature.globalsig.empty_sig toParsersig Nil
    val parser = new Parse(null, Nil, Map(), psig)
    val lexer = new Lexer(new StringReader(text), parser)

    val tokens = new ListBuffer[KIVToken]

    // Names in this map decide which procedure symbols become T_PROC; with no project it is empty.
    val procMap: Map[String, Any] = projectModel match {
      case None     => Map.empty
      case Some(pm) => pm.getProcMap(file.get)
    }

    val analyzerOpt = file flatMap (_.fileModel.getSpecAnalyzer)

    // The loop runs at least once and stops only on an EOF terminal, including the one made up
    // when lexing fails.
    var sym : Terminal = null
    do {
      sym =
        try {
          lexer.nextToken().asInstanceOf[Terminal]
        } catch {
          case e: Exception =>
            // lexing errors end the token stream with an EOF terminal
            Console.debug.println("lexing failed with exception: " + e)
            new Terminal(Terminals.EOF, 0, 0, 0, 0, null)
        }
      // offset is absolute in the document and end is exclusive.
      val offset: Int = sym.getPosition + startPosition
      val length      = sym.getLength
      val end: Int = offset + length
      // map T_PROC_SYM to T_PROC if the proc is known
      if (sym.getId == Terminals.T_PROC_SYM) {
        val s = sym.value match {
          case str: String => str
          case str: StringAndLocation => str.str
        }
        if (procMap.contains(s)) {
          sym = new Terminal(Terminals.T_PROC, sym.getLine, sym.getColumn, sym.getPosition, sym.getLength, s)
        }
      }
      try {
        // An old or primed variable arrives as one terminal with its suffix, so it becomes two
        // tokens.
        if(sym.getId == Terminals.T_OLDXOV || sym.getId == Terminals.T_PRIMEDXOV){
          tokens ++= tokenizeSpecialVar(sym, text, startPosition, end, offset, analyzerOpt)
        }
        else {
          analyzerOpt match {
            case Some(analyzer) => 
              val range = getRange(sym, startPosition)
              // The analyzer is looked up by exact range; when it has nothing for that range, a
              // raw token from the text is used instead.
              tokens += analyzer.getToken(range) getOrElse buildRawToken(sym, text, startPosition, end, offset)
            case None =>
             tokens += buildRawToken(sym, text, startPosition, end, offset)
          }
        }
      }
      catch {
        // A KIVError becomes error markers, and a raw token is still added so the token stream has
        // no gap.
        case error : KIVError => 
          tokenizeError(error, file)
          tokens += buildRawToken(sym, text, startPosition, end, offset)
        case error : Exception =>
          Console.debug.println("Unknown exception during tokenizing: ")
          Console.debug.print(error)
          tokens += buildRawToken(sym, text, startPosition, end, offset)
      }
    }
    while(sym.getId != Terminals.EOF)
    tokens.toList
  }

  private def buildRawToken(sym: Terminal, text: String, start: Int, end: Int, offset: Int): RawToken = {
    // offset and end are absolute, so start is subtracted to index into text.
    new RawToken(sym, text.substring(offset-start,end-start), offset until end)
  }

  /**
   * For a primed value "x''" at 10 with length 3, the suffix is "''" with range 11 until 13, and
   * the variable part is "x" at 10 with length 1.
   */
  private def tokenizeSpecialVar(sym : Terminal, text : String, start : Int, end : Int, offset : Int, analyzerOpt : Option[SpecMapsAnalyzer]) : List[KIVToken] = {
    val othersym = 
      sym.getId match { 
        case Terminals.T_OLDXOV => new Terminal(Terminals.T_OLDXOV, sym.getLine, sym.getColumn, sym.getPosition + sym.getLength, 1, "`")
        case Terminals.T_PRIMEDXOV => 
          // A value ending in two primes keeps both as the suffix; otherwise the suffix is a
          // single prime.
          val value = if(sym.value.toString.endsWith("''")) "''" else "'"
          new Terminal(Terminals.T_PRIMEDXOV, sym.getLine, sym.getColumn, sym.getPosition + sym.getLength, value.length, value)
      }
    val otherstr = othersym.value.asInstanceOf[String]
    val otherToken = new RawToken(othersym, otherstr, (end-otherstr.length) until end)

    val xovsym = new Terminal(Terminals.T_XOV, sym.getLine, sym.getColumn, sym.getPosition, sym.getLength - othersym.getLength, sym.value)
    val xovRawToken = buildRawToken(xovsym, text, start, end - otherstr.length, offset)
    val xovToken: KIVToken = analyzerOpt match {
      case Some(analyzer) =>
        val range = getRange(xovsym, start)
        // The analyzer's variable map is keyed by the range of the variable part without its
        // suffix.
        analyzer.variableMap.getOrElse(range, xovRawToken)
      case None => xovRawToken
    }
    List(xovToken, otherToken)
  }    

  private def getLocation(terminal: Terminal): Location =
    new Location(terminal.getLine, terminal.getColumn,
             terminal.getPosition, terminal.getLength)

  private def getRange(terminal: Terminal, position: Int): Range = {
    val start = position + terminal.getPosition
    val end = start + terminal.getLength
    start until end
  }

  /**
   * Without a file the error is only logged. Parser and signature errors join their messages and
   * append the error type, and type errors give one marker per message and location. Any other
   * KIVError gives one marker at ZeroLocation.
   */
  private def tokenizeError(error : KIVError, fileOpt : Option[IResource]) : Unit = {
    if(fileOpt isEmpty){
      Console.debug.println("Unexpected exception during tokenizing with no file associated:")
      Console.debug.print(error)
      return
    }
    val file = fileOpt.get

    error match {
      case parsererror: Parsererror => {
        val msg = parsererror.errorstringlist mkString "\n" trim;
        createErrorMarker(
          file,
          msg + " (" + error.typeOfError + ")",
          parsererror.loc)
        }
      case signatureerror: Signatureerror => {
        val msg = signatureerror.errorstringlist mkString "\n" trim;
        createErrorMarker(
          file,
          msg + " (" + error.typeOfError + ")",
          signatureerror.loc)
        }
      case typeerror: Typeerror => {
        for((msg, loc) <- typeerror.errors){
          createErrorMarker(
            file,
            msg,
            loc)
        }
      }
      case error: KIVError => {
        val msg = (error.errorstringlist mkString "\n" trim)
        createErrorMarker(
          file,
          msg + " (" + error.typeOfError + ")",
          None)
      }
    }
  }

  private def createErrorMarker(file: IResource, msg: String, loc: Option[Location]): Unit = {
    // The marker spans position to position plus length of the location.
    val theLoc: Location = loc getOrElse ZeroLocation
    Marker.createErrorMarker(file, msg, msg, theLoc.line, theLoc.position, theLoc.position + theLoc.length)
  }

}

/**
 * The editor calls setRange, then nextToken until EOF; getTokenOffset and getTokenLength report
 * the token last returned.
 */
class KIVTokenizer extends ITokenScanner {
  var doc: IDocument = _

  /**
   * End of the last returned token; feed uses it as the start of the next gap.
   */
  var rangeLastToken: Range = _

  var tokens: List[KIVToken] = Nil

  /**
   * Tokens waiting to be returned, head first; feed prepends, so tokens it pushes later come out
   * first.
   */
  var cache: List[(IToken, Range)] = Nil

  def getTokenOffset(): Int = rangeLastToken.start
  def getTokenLength(): Int = rangeLastToken.length

  def setRange(doc: IDocument, start: Int, length: Int): Unit = {
    this.doc = doc
    // This starts the previous-token end at start, so the first feed measures the gap from the
    // start of the range.
    this.rangeLastToken = start until start
    val file = ResourceLookup.iDocumentToIFile(doc)
    val filemodel = file map (_.fileModel)
    // The whole document is tokenized from offset 0 whatever the range, and the file model gets
    // the full list.
    tokens = KIVTokenizer.tokenize(doc.get(), file, 0)
    filemodel match {
      case Some(fm) => fm updateTokens tokens
      case None  =>
    }
    // Only the tokens that reach into the range are handed out, then an end of input at its end:
    // styles outside the range would overwrite what others (e.g. occurrence highlights) put there.
    tokens = tokens.filter(t => t.location.position < start + length && t.location.position + t.location.length > start) :+
      new RawToken(new Terminal(Terminals.EOF, 0, 0, start + length, 0, null), "", start + length until start + length)
    this.cache = Nil
  }

  /**
   * Refills the cache one source token at a time; after EOF both the token list and the cache must
   * be empty.
   */
  def nextToken(): IToken = {
    if (cache.isEmpty)
      feed()
    assert(cache.nonEmpty)

    val (tok, range) = cache.head
    cache = cache.tail

    rangeLastToken = range
    if (tok.isEOF)
      assert(tokens.isEmpty && cache.isEmpty)
    tok
    }

  /**
   * Gives the length of the string when it is all whitespace.
   */
  def firstNonWhitespace(s : String) : Int = {
    val pos = s.indexWhere(!_.isWhitespace)
    if(pos < 0) s.length else pos
  }

  def feed(): Unit = {
    val headToken = tokens.head
    tokens = tokens.tail
    val tok = headToken.eclipseToken
    cache ::= (tok, headToken.location.position until (headToken.location.position + headToken.location.length))
    
    // insert comment and whitespace tokens from end of previous token to beginning of next token
    import org.eclipse.jface.text.rules.Token
    val prevOffset = rangeLastToken.end
    val spaceLength = headToken.location.position - prevOffset
    if(spaceLength > 0){
      val text = doc.get(prevOffset,spaceLength)
      val commentStart = prevOffset + firstNonWhitespace(text)
      val commentEnd = commentStart + text.trim.length
      if(commentEnd < headToken.location.position)
        cache ::= (Token.WHITESPACE, commentEnd until headToken.location.position)
      if(commentStart < commentEnd)
        cache ::= (TokenMap.COMMENT, commentStart until commentEnd)
      // Leading whitespace is not emitted when the gap starts at offset 0.
      if(prevOffset < commentStart && prevOffset != 0)
        cache ::= (Token.WHITESPACE, prevOffset until commentStart)
    }
  }
  }
