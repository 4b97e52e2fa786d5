/*
 * Defines a sealed family of tokens. Each token pairs a source Location with an Eclipse IToken
 * used for colouring and a string used for display. Most subclasses wrap a parser structure and
 * take both their location and their text from it. Tokens that override markOccurrences and
 * canRename take part in occurrence marking and renaming. markOccurrence(marker) decides whether
 * this token is an occurrence of the marker token: sorts compare by name, operations by symbol and
 * type, and variables and procedures by their resolved objects.
 */
package de.elvilin.kiv.source.parser

import org.eclipse.jface.text.rules.IToken
import de.elvilin.kiv.source.TokenMap
import kiv.parser.{Terminal, Location}
import kiv.parser._

import kiv.printer.prettyprint._
import de.elvilin.kiv.Settings

sealed abstract class KIVToken {

  val location: Location

  def eclipseToken: IToken

  def stringPresentation: String

  /**
   * Prints the text, the start offset and the length, so a one-character token "x" at offset 10
   * prints as "x 10 1".
   */
  override def toString = stringPresentation + " " + location.position + " " + location.length

  /**
   * These defaults keep a token out of occurrence marking and renaming unless a subclass overrides
   * them.
   */
  val markOccurrences = false

  def markOccurrence(marker: KIVToken) = false

  val canRename = false

}

case class RawToken(terminal: Terminal, tokenString: String, override val location: Location) extends KIVToken {

  /**
   * Builds the Location from the terminal's line and column plus the range, so a range of 5 until
   * 9 gives offset 5 and length 4.
   */
  def this(terminal: Terminal, tokenString: String, range: Range) = this(terminal, tokenString, Location(terminal.getLine, terminal.getColumn, range.start, range.length))

  /**
   * The highlighting style is looked up by the terminal's id, so raw tokens are coloured by their
   * lexical kind rather than by a parsed structure.
   */
  val eclipseToken = TokenMap.get(terminal.getId)

  def stringPresentation = tokenString

}

case class KeywordToken(strloc: StringAndLocation) extends KIVToken {

  val location = strloc.loc

  val eclipseToken = TokenMap.KEYWORD

  def stringPresentation = strloc.str

}

case class SortToken(pretyco: PreTyCo) extends KIVToken {

  val location = pretyco.pretycosymloc.loc

  val eclipseToken = TokenMap.SORT

  def stringPresentation = pretyco.pretycosymloc.sym.name

  override val markOccurrences = true

  /**
   * Sorts match by name alone against either a use or a definition, so marking a sort definition
   * also marks every use of that name, and the reverse.
   */
  override def markOccurrence(marker: KIVToken) =
    marker match {
      case t: SortToken => stringPresentation == marker.stringPresentation
      case t: SortDefinitionToken => stringPresentation == marker.stringPresentation
      case _ => false
    }

}

case class SortDefinitionToken(tycodef : PreSigTyCo) extends KIVToken {

  val location = tycodef.symloc.loc

  val eclipseToken = TokenMap.SORT
  
  def stringPresentation = tycodef.symloc.sym.name
	  
  override val markOccurrences = true

  override def markOccurrence(marker: KIVToken) =
    marker match {
      case t: SortToken => stringPresentation == marker.stringPresentation
      case t: SortDefinitionToken => stringPresentation == marker.stringPresentation
      case _ => false
    }
}

case class OperationToken(op: PreOp) extends KIVToken {

  /**
   * The Option is unwrapped with get, so this throws if the parsed operation has no location;
   * build the token only for located operations.
   */
  val location = op.location.get

  val eclipseToken = TokenMap.OP

  def stringPresentation = op.opsym.name

  override val markOccurrences = true

  override def markOccurrence(marker: KIVToken) =
    marker match {

      // Two uses match when their resolved operations are equal. A use matches a definition only
      // when both symbol and type agree, so overloads that share a name stay apart.
      case t : OperationToken => op.op == t.op.op
      case t : OperationDefinitionToken => op.op.opsym == t.opdef.opdefsym && op.op.typ == t.opdef.typ
      case _ => false
    }

  override val canRename = true

}

case class OperationDefinitionToken(opdef: PreSigOp) extends KIVToken {

  val location = opdef.symloc.loc

  val eclipseToken = TokenMap.OP

  def stringPresentation = {
    // The optional domain is appended after the type, giving "name : type" or "name : type   with
    // domain".
    val domainStr = if (opdef.optdomain.isDefined) ("   with   " + xpp(opdef.optdomain.get)) else ""
    opdef.symloc.sym.name + " : " + xpp(opdef.typ) + domainStr

  }
  override val markOccurrences = true

  override def markOccurrence(marker: KIVToken) =
    marker match {
      case t : OperationToken => t.op.opsym == opdef.opdefsym && t.op.typ == opdef.typ
      // Two definitions match only when their whole signature entries are equal.
      case t : OperationDefinitionToken => opdef == t.opdef
      case _ => false
    }

  override val canRename = true

}

sealed abstract class VariableToken(val prexov: PreAnyXov) extends KIVToken {

  val location = prexov.location.get

  override val canRename = true

  override val markOccurrences = true

  /**
   * Only plain variables (PreXov) on both sides can match, compared by their xov. Polymorphic
   * variables and non-variable markers always give false.
   */
  override def markOccurrence(marker : KIVToken) = 
		  marker match {
		  case vtoken : VariableToken => (marker, vtoken.prexov) match {
		  	case (v : DeclaredVariableToken, x : PreXov) => (prexov, v.prexov) match {
		  		case (p : PreXov, dv : PreXov) => p.xov == dv.xov
		  		case _ => false
		  	}
		  	case (v : UndeclaredVariableToken, x : PreXov) => (prexov, v.prexov) match {
		  		case (p : PreXov, dv : PreXov) => p.xov == dv.xov
		  		case _ => false
		  	}
		  	case _ => false
		  } 
		  case _ => false
		  }
  
  def stringPresentation = prexov match {
    case x: PreXov => x.xov.xovstring
    case p: PrePolyXov => p.polyxovsym.name
  }

}

case class DeclaredVariableToken(_prexov: PreAnyXov) extends VariableToken(_prexov) {

  val eclipseToken = TokenMap.VARIABLE

}

case class UndeclaredVariableToken(_prexov: PreAnyXov) extends VariableToken(_prexov) {

  /**
   * This is a def rather than a val, so the setting is read on each call and a change applies to
   * tokens that already exist.
   */
  def eclipseToken = if (Settings.doMarkUndeclaredVariables) TokenMap.UNDECLARED_VARIABLE else TokenMap.VARIABLE

}

sealed abstract class MetaVariableToken extends KIVToken

case class ExprMetaVariableToken(termmv: PrePolyTermmv) extends MetaVariableToken {

  val location = termmv.location.get

  val eclipseToken = TokenMap.META_VARIABLE

  def stringPresentation = termmv.polytermmvsym.name

}

case class ProcedureToken(preproc : PreProc) extends KIVToken {
  
  val location = preproc.location.get
  
  val eclipseToken = TokenMap.PROC
  
  def stringPresentation = preproc.proc.procsym.name
  
  override val markOccurrences = true

  override def markOccurrence(marker: KIVToken) =
    marker match {
      // Procedures match by equality of the resolved procedure, not by name.
      case t : ProcedureToken => preproc.proc == t.preproc.proc
      case _ => false
    }

  override val canRename = true
  
  
}

case class TheoremNameToken(strloc: StringAndLocation) extends KIVToken {

  val location = strloc.loc

  val eclipseToken = TokenMap.THEOREM

  def stringPresentation = strloc.str

}

case class SpecificationNameToken(strloc: StringAndLocation) extends KIVToken {

  val location = strloc.loc

  val eclipseToken = TokenMap.SPECIFICATION

  def stringPresentation = strloc.str

}

case class SimplifierFlagToken(strloc: StringAndLocation) extends KIVToken {

  val location = strloc.loc

  val eclipseToken = TokenMap.KEYWORD

  def stringPresentation = strloc.str

}

sealed abstract class InvariantNameToken(val strloc: StringAndLocation) extends KIVToken {

  val location = strloc.loc

  val eclipseToken = TokenMap.FORMULA

  def stringPresentation = strloc.str

}

/**
 * Definitions and references share one colour, but separate classes let callers tell where an
 * invariant is defined and where it is used.
 */
case class InvariantDefToken(override val strloc: StringAndLocation) extends InvariantNameToken(strloc)

case class InvariantRefToken(override val strloc: StringAndLocation) extends InvariantNameToken(strloc)

case class ProgramConstructToken(strloc: StringAndLocation) extends KIVToken {
	
  val location = strloc.loc
  
  val eclipseToken = TokenMap.PROGRAM
  
  def stringPresentation = strloc.str
}

sealed abstract class LabelToken(val strloc: StringAndLocation) extends KIVToken {
  
  val location = strloc.loc
  
  val eclipseToken = TokenMap.LABEL
  
  def stringPresentation = strloc.str
}

case class LabelConstructToken(override val strloc: StringAndLocation) extends LabelToken(strloc)

case class LabelDefToken(override val strloc: StringAndLocation) extends LabelToken(strloc)

/**
 * A reference may carry the name of a specification that qualifies the label.
 */
case class LabelRefToken(override val strloc: StringAndLocation, specname : Option[StringAndLocation] ) extends LabelToken(strloc)

case class AnnotationToken(override val location: Location) extends KIVToken {

  val eclipseToken = TokenMap.ANNOTATION

  /**
   * An annotation has no text; only its location is used.
   */
  def stringPresentation = ""

}

case class NameToken(symloc : SymbolAndLocation) extends KIVToken {
  val location = symloc.loc
  
  val eclipseToken = TokenMap.NAME
  
  def stringPresentation = symloc.sym.name
}
