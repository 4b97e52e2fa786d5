// Stand-in for the KIV system: the table of KIV's symbols and the conversion of files written in
// the old 8-bit KIV font to Unicode. Byte 0x80 + i stands for the symbol at index i of the table.
package kiv.converter

class KivChar(val code: Int, val unicode: Char, val names: List[String])

object KivFont {
  private val symbols = List(
    '\u2200' -> List("forall", "all"), '\u2203' -> List("exists", "ex"), '\u00ac' -> List("not", "neg"),
    '\u2227' -> List("and"), '\u2228' -> List("or"), '\u2192' -> List("->", "imp"), '\u2194' -> List("<->", "equiv"),
    '\u22a6' -> List("|-", "turnstile"), '\u03bb' -> List("lambda"), '\u2260' -> List("neq"), '\u2264' -> List("le"),
    '\u2265' -> List("ge"), '\u00d7' -> List("times", "x"), '\u2208' -> List("in"), '\u222a' -> List("cup", "union"),
    '\u2229' -> List("cap", "intersection"), '\u2286' -> List("subseteq"), '\u2205' -> List("emptyset"),
    '\u27e8' -> List("<", "langle"), '\u27e9' -> List(">", "rangle"), '\u2983' -> List("{|"), '\u2984' -> List("|}"),
    '\u2989' -> List("<|"), '\u298a' -> List("|>"), '\u03b1' -> List("alpha"), '\u03b2' -> List("beta"))

  val getKivChars: List[KivChar] = symbols.zipWithIndex.map { case ((c, names), i) => new KivChar(0x80 + i, c, names) }

  def convertToUnicode(bytes: Array[Byte]): String = bytes.map { b =>
    val code = b & 0xff
    if (code < 0x80) code.toChar else getKivChars.find(_.code == code).map(_.unicode).getOrElse('\ufffd')
  }.mkString
}
