// Stand-in for the KIV system: the terminals and the lexer of KIV's parser, for the subset of the
// specification language that the stand-in reads. Comments (: ... :) and ;; ... are skipped.
package kiv.parser

import kiv.signature.{Currentsig, globalsig}

class Terminal(id: Short, line: Int, column: Int, position: Int, length: Int, val value: AnyRef) {
  def getId(): Short = id
  def getLine(): Int = line
  def getColumn(): Int = column
  def getPosition(): Int = position
  def getLength(): Int = length
  def text: String = String.valueOf(value)
  def location: Location = Location(line, column, position, length)
  override def toString = text + "@" + position
}

object Terminals {
  val EOF: Short = 0
  val T_XOV: Short = 16
  val T_PRIMEDXOV: Short = 41
  val T_PROC_SYM: Short = 77
  val T_PROC: Short = 78
  val T_SORT: Short = 79
  val T_OLDXOV: Short = 81
  /** An operation of the signature. */
  val T_OP: Short = 11
  /** Any other name, e.g. of a theorem, a specification or a bound variable. */
  val T_SYM: Short = 73
  val T_METAVAR: Short = 74
  /** A character that starts no terminal, or a comment without its end. */
  val T_ERROR: Short = 75

  /** Symbols and keywords with their ids: the ids of keywords and program constructs are those the editor colours as such. */
  val fixed: Map[String, Short] = Map[String, Int](
    "=" -> 1, "\u2192" -> 5, "\u2194" -> 6, "\u2227" -> 8, "\u2228" -> 9, "\u00ac" -> 10,
    "\u2200" -> 57, "\u2203" -> 58, "\u22a6" -> 59,
    "(" -> 60, ")" -> 61, "," -> 62, ";" -> 63, ":" -> 64, "." -> 65, "{" -> 66, "}" -> 67,
    "\u27e8" -> 68, "\u27e9" -> 69, "[" -> 70, "]" -> 71, "\u00d7" -> 72,
    "skip" -> 114, "abort" -> 130, "let" -> 131, "in" -> 134, "if" -> 135, "then" -> 136, "else" -> 148,
    "while" -> 156, "do" -> 185, ":=" -> 204,
    "specification" -> 202, "enrich" -> 207, "with" -> 208, "end" -> 210, "sorts" -> 211, "constants" -> 212,
    "functions" -> 215, "predicates" -> 216, "variables" -> 219, "procedures" -> 220, "generated" -> 221,
    "by" -> 222, "axioms" -> 227, "declaration" -> 228, "used" -> 233, "for" -> 234, "lemmas" -> 236,
    "patterns" -> 237, "formulas" -> 238).map { case (k, v) => (k, v.toShort) }

  /** The ids of terminals that are names. */
  val names: Set[Short] = Set(T_XOV, T_SORT, T_OP, T_SYM)

  val NAMES: Array[String] = {
    val a = Array.tabulate(382)(i => "T" + i)
    for ((s, i) <- fixed) a(i) = s
    List(EOF -> "EOF", T_XOV -> "T_XOV", T_PRIMEDXOV -> "T_PRIMEDXOV", T_PROC_SYM -> "T_PROC_SYM", T_PROC -> "T_PROC",
      T_SORT -> "T_SORT", T_OLDXOV -> "T_OLDXOV", T_OP -> "T_OP", T_SYM -> "T_SYM", T_METAVAR -> "T_METAVAR",
      T_ERROR -> "T_ERROR").foreach { case (i, n) => a(i) = n }
    a
  }
}

/** Reads the whole text and gives its terminals one by one, the last one EOF at the end of the text. */
class Lexer(reader: java.io.Reader, parser: Parse) {
  private val terminals: Vector[Terminal] = {
    val text = new StringBuilder
    val buf = new Array[Char](4096)
    Iterator.continually(reader.read(buf)).takeWhile(_ >= 0).foreach(n => text.appendAll(buf, 0, n))
    Lexer.scan(text.toString, if (parser == null || parser.sig == null) globalsig.empty_sig else parser.sig.sig)
  }
  private var next = 0

  def nextToken(): AnyRef = {
    val t = terminals(next min (terminals.length - 1))
    next += 1
    t
  }
}

object Lexer {
  private def namechar(c: Char) = c.isLetterOrDigit || c == '_'

  /** The terminals of text; names are told apart by the signature sig. */
  def scan(text: String, sig: Currentsig): Vector[Terminal] = {
    val out = Vector.newBuilder[Terminal]
    var (pos, line, linestart) = (0, 0, 0)
    def at(i: Int): Char = if (i < text.length) text.charAt(i) else '\u0000'
    def emit(id: Short, start: Int, end: Int): Unit =
      out += new Terminal(id, line, start - linestart, start, end - start, text.substring(start, end))
    while (pos < text.length) {
      val c = text.charAt(pos)
      val start = pos
      if (c == '\n') { pos += 1; line += 1; linestart = pos }
      else if (c.isWhitespace) pos += 1
      else if (c == ';' && at(pos + 1) == ';') { while (pos < text.length && text.charAt(pos) != '\n') pos += 1 }
      else if (c == '(' && at(pos + 1) == ':') {
        val end = text.indexOf(":)", pos + 2)
        if (end < 0) { emit(Terminals.T_ERROR, pos, pos + 2); pos = text.length }
        else {
          for (i <- pos until end + 2 if text.charAt(i) == '\n') { line += 1; linestart = i + 1 }
          pos = end + 2
        }
      } else if (c.isLetter || c == '_' || ((c == '$' || c == '.') && at(pos + 1).isLetter)) { // .name: a selector
        pos += 1
        while (namechar(at(pos)) || (at(pos) == '-' && namechar(at(pos + 1)))) pos += 1
        val word = text.substring(start, pos)
        if (c == '$') emit(Terminals.T_METAVAR, start, pos)
        else if (at(pos) == '#') { pos += 1; emit(Terminals.T_PROC_SYM, start, pos) }
        else if (at(pos) == '\'') { pos += (if (at(pos + 1) == '\'') 2 else 1); emit(Terminals.T_PRIMEDXOV, start, pos) }
        else if (at(pos) == '`') { pos += 1; emit(Terminals.T_OLDXOV, start, pos) }
        else emit(Terminals.fixed.getOrElse(word, nameid(word, sig)), start, pos)
      } else if (c == ':' && at(pos + 1) == '=') { pos += 2; emit(Terminals.fixed(":="), start, pos) }
      else {
        pos += 1
        emit(Terminals.fixed.getOrElse(c.toString, Terminals.T_ERROR), start, pos)
      }
    }
    out += new Terminal(Terminals.EOF, line, pos - linestart, pos, 0, "")
    out.result()
  }

  private def nameid(word: String, sig: Currentsig): Short = {
    val prefix = word.reverse.dropWhile(_.isDigit).reverse
    if (word == "bool" || sig.sortlist.exists(_.tycosym.name == word)) Terminals.T_SORT
    else if ((sig.oplist ++ globalsig.constants).exists(_.opsym.name == word)) Terminals.T_OP
    else if (sig.varlist.exists(v => v.xovsym.name == word || v.xovsym.name == prefix)) Terminals.T_XOV
    else Terminals.T_SYM
  }
}
