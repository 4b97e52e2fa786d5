// Stand-in for the KIV system: the terminals, the lexer and the entry points of KIV's parser.
package kiv.parser

import kiv.signature.{Currentsig, Parsersig}
import kiv.spec.Spec

class Terminal(id: Short, line: Int, column: Int, position: Int, length: Int, val value: AnyRef) {
  def getId(): Short = id
  def getLine(): Int = line
  def getColumn(): Int = column
  def getPosition(): Int = position
  def getLength(): Int = length
}

object Terminals {
  val EOF: Short = 0
  val T_XOV: Short = 16
  val T_PRIMEDXOV: Short = 41
  val T_PROC_SYM: Short = 77
  val T_PROC: Short = 78
  val T_SORT: Short = 79
  val T_OLDXOV: Short = 81
  val NAMES: Array[String] = Array.tabulate(382)(i => "T" + i)
}

class Lexer(reader: java.io.Reader, parser: Parse) {
  def nextToken(): AnyRef = ???
}

class Parse(x: AnyRef, l: List[_], m: Map[_, _], sig: Parsersig)

object Parse {
  def parse_prespec(text: String, specs: List[(String, Spec)]): (PreSpec, String => Spec) = ???
  def parse_pretheoremlist(text: String, sig: Currentsig, specs: List[(String, Spec)]): List[PreTheorem] = ???
  def parse_prepatterns(text: String, sig: Currentsig): List[PrePattern] = ???
  def parse_preformulas(text: String, sig: Currentsig, specs: List[(String, Spec)]): List[PreTheorem] = ???
}
