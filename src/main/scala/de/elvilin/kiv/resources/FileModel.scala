package de.elvilin.kiv.resources

import de.elvilin.kiv.Observable
import de.elvilin.kiv.source.parser._
import kiv.expr.{Expr, FormulaPattern, Op, TyCo}
import kiv.parser._
import kiv.prog.Proc
import kiv.spec.Spec
import kiv.util.ScalaExtensions._ 
import org.eclipse.core.resources.IFile

import scala.PartialFunction.{cond, condOpt}
import scala.io.Source

/**
 * For an {@link IFile}, keeps the specification, theorems and tokens that resulted from that file.
 * Additionally supplies modules with access to and update notifications of these expressions.
 */
class FileModel extends Observable[FileModel] {
  private var spec: Spec = _
  private var prespec: PreSpecification = _
  private var _theorems: List[PreTheorem] = Nil
  private var specAnalyzer: SpecMapsAnalyzer = _

  def theorems: List[PreTheorem] = _theorems

  def tokens: List[KIVToken] = _tokens
  
  private var _tokens: List[KIVToken] = Nil

  /** Updates the token list. [[FileModel#notify]] will be called if the new tokens are placed or coloured otherwise.
    * @param tokens the new token list
    */
  def updateTokens(tokens: List[KIVToken]): Unit = {
    // The comparison is taken before the assignment. Tokens are compared by place and colour: a
    // new lexing gives new terminals, so the lists themselves are never equal.
    val donotify = _tokens.map(t => (t.location, t.eclipseToken)) != tokens.map(t => (t.location, t.eclipseToken))
    _tokens = tokens
    _axiomToken = findToken(227) // TODO: Make sure findToken returns axioms token, not axioms subobject!
    if (donotify) notify(this)
  }
  
  private var _axiomToken: Option[KIVToken] = None

  def axiomToken: Option[KIVToken] = _axiomToken

  /**
    * Whether the position identifies a position before the specs axiom block.
    *
    * Returns true if $KIV has not yet parsed the Token stream. This causes highlighting to occur, at least once,
    * regardless of the position.
    * @param position the document position
    * @return true if the position is before the axiom token, or if the axiom token has not yet been identified
    */
  def isPositionBeforeAxiomToken(position: Int): Boolean = {
    _axiomToken match {
      // The range start is the token position itself, so this is true only for positions strictly
      // before the token's first character.
      case Some(token) => (position < (token.location.position until (token.location.position+token.location.length)).start)
      case None => true
    }
  }

  def tokenAt(offset: Int): Option[KIVToken] = {
    tokens find { x =>
      // The range is half-open: a token at 10 with length 3 covers offsets 10, 11 and 12. A token
      // of length zero never matches.
      x.location.position until (x.location.position + x.location.length) contains offset
    }
  }

  def findToken(id: Short): Option[RawToken] = {
    tokens.filterType[RawToken] find { _.terminal.getId == id }
  }

  /** Finds the first occurrence of the operator in this file.
    *
    * This method tries to help find the definition of an operator by searching for the first occurrence in the file.
    * It relies on the tokens and their locations to be up to date.
    * @param op the operator
    * @return the range of the element in the document, if found, None otherwise
    * TODO might not always be first operation token; think about filtering the token list for operations occurring
    * lexigraphically first, and choosing among them
    */
  def findFirstOccurrence(op: Op): Option[Range] = {
    return _tokens.filterType[OperationToken].find(x =>
      x.op.op == op).map(x => x.location.toRange)
  }

  /** Finds the definition token by string presentation.
    *
    * Currently we simply search for the token with the matching String.
    * @param s the string presentation
    * @return the definition token, if found
    */
  def findDefinitionToken(s: String): Option[KIVToken] = {
    _tokens.find(t =>
      t.stringPresentation == s
    )
  }

  /**
    * Finds the invariant definition token by string presentation.
    * @param invName predicate name
    * @return the definition token, if found
    */
  def findInvariantDefToken(invName: String): Option[KIVToken] = {
    _tokens.find(t => {
      cond(t) {
        // The null check on strloc comes first; cond yields false for every token that is not an
        // InvariantDefToken.
        case token: InvariantDefToken => token.strloc != null && token.strloc.str == invName
      }
    })
  }

  def findLabelDefToken(lbl: String): Option[KIVToken] = {
    _tokens.find(t => cond(t) { case token: LabelDefToken => token.strloc != null && token.strloc.str == lbl })
  }

  //TODO use symloc of tycosort!!
  def findDefinitionRange(tyco: TyCo): Option[Range] = {
    _tokens.filterType[SortDefinitionToken].find(_.tycodef.symloc.sym == tyco.tycosym).map(_.location.toRange)
  }

  /**
   * Searches for Range in the respective file. The file is already derived
   * implicitly by being contained within this very FileModel
   */
  def findDefinitionRange(proc: Proc): Option[Range] = {
    // Declarations without a location are skipped, so toRange is only called on a set location.
    spec.decllist find { decl => (decl.declproc == proc) && (decl.location != null) } map { _.location.toRange }
  }

  def findDefinitionRange(op: Op, file: IFile): Option[Range] = {
    /*
      * TODO A large part of the following has already been calculated; In fact we would not need prespec at all,
      * but simply use the Tokens when searching prespec.theorems, matching the location.
      * This would of course be unnecessary coding, since we already know what we search for.
      * For each relevant type of Token, labels, axioms, definitions, etc, we have but to compare with the location field.
      *
      * In fact, looking at it, easier still is to use the ITextEditor.getHighlightRange(),
      * as we already have the selected Tokens! We can turn the selected text string into an op,
      * then move to findDefinitionRange(op),
      * with the already existing search for a definition/axiom/lemma having this op on the left-hand-side, and, only then,
      * if nothing has been found, a search for a lemma having this op anywhere.
      *
      * This could be the place to begin a thorough refactoring, using Tokens for each of these steps,
      * substituting prespecs location field with that of the appropriate Token (Definition, Axiom, etc)
      */

    if (tokens.isEmpty) tokenizeTokensForFile(file)
    // tokenizeTokensForFile() not updating tokens. TODO

    //TODO store SpecMapsAnalyzer in each FileModel, generated upon each compiling of the specification. Use that instead of this speculative analysis. 
    
    import FormulaPattern._
    // An implication counts only when an equation or equivalence is its direct conclusion.
    def lhsRhs(expr: Expr): Option[(Expr, Expr)] = expr match {
      case Equiv(lhs, rhs) => Some(lhs, rhs)
      case Equal(lhs, rhs) => Some(lhs, rhs)
      case Imp(_, Equiv(lhs, rhs)) => Some(lhs, rhs)
      case Imp(_, Equal(lhs, rhs)) => Some(lhs, rhs)
      case _ => None
    }

    /*
     * TODO Get rid of these below, they should already have been recorded as respective Tokens, and passed to the SpecMapsAnalyzer.
     * 
     */
    if (prespec.theorems == null) return None

    /*
      * const declarations are trivial
      * What about labels, axioms, what not?
      * TODO
      */

    /*
      * A fully explicit definition is
      * a) a lemma
      * b) with one formula in the succedent,
      * c) having free variables only,
      * d) across an equation or equivalence,
      * e) having the operation as outer operation of the left-hand-side!
      *
      * Use the third ingredient if the description does not suffice, following
      * TODO
      */

    val seqtheorems = prespec.theorems.filterType[PreSeqTheorem]

    // The first pass accepts only a theorem with exactly one succedent formula whose left-hand
    // side contains op. The fallback takes the first theorem mentioning op anywhere in its
    // succedent.
    seqtheorems find { theorem =>
      theorem.theoremseq.suc match {
        // condOpt yields None when lhsRhs finds no equation or equivalence, so such a formula
        // counts as no match.
        case definition :: Nil => condOpt(lhsRhs(definition)) {
          case Some((lhs, rhs)) => lhs.ops_of_expr.contains(op)
        } getOrElse(false)
        case _ => false
      }
    } orElse {
      seqtheorems find {
        _.theoremseq.suc.flatMap(_.ops_of_expr) contains op
      }
    } map { _.theoremname.loc.toRange }
  }

  def tokenizeTokensForFile(file: IFile) {
    val inputstream = file getContents
    val contents = try Source.fromInputStream(inputstream, "UTF-8").mkString("") finally inputstream close()

    KIVTokenizer.parse(contents, file, prespec)
  }

  private def axiomTokenBeforeKivToken(kivToken: KIVToken): Boolean = {
    // This matches the text "axioms", not the terminal id; it is false when no such token exists.
    val axiomToken = tokens.find(token => token.stringPresentation == "axioms")
    axiomToken match {
      case Some(token) => token.location.position < kivToken.location.position
      case _ => false
    }
  }

  private def beforebeforeToken(list: List[KIVToken], token: KIVToken): KIVToken = {
    val index = list.indexOf(token)
    // The token must be in the list at index 2 or later, or list apply throws.
    list(index - 2)
  }

  private def beforeToken(list: List[KIVToken], token: KIVToken): KIVToken = {
    val index = list.indexOf(token)
    list(index - 1)
  }

  def findTokens(s: String): List[KIVToken] = {
    _tokens.filter(t =>
      t.stringPresentation == s
    )
  }

  /**
   * Only a Spec, a list of PreTheorem or a PreSpecification is stored and notified; any other
   * value is ignored without notification.
   */
  def update(parsed: Any): Unit = parsed match {
    case s: Spec =>
      spec = s
      notify(this)
    // Type arguments are erased, so the pattern alone would accept any List; the forall check
    // keeps only lists of PreTheorem. An empty list passes the check, so it clears the theorems
    // and still notifies.
    case p: List[PreTheorem @unchecked] if p forall (_.isInstanceOf[PreTheorem]) => //scalac doesn't check element type
      _theorems = p
      notify(this)
    case s: PreSpecification =>
      prespec = s
      notify(this)
    case _ =>
  }
  
  def updateSpecAnalyzer(specAnalyzer: SpecMapsAnalyzer): Unit = {
    this.specAnalyzer = specAnalyzer
  }

  def getSpecAnalyzer: Option[SpecMapsAnalyzer] = {
    // Before updateSpecAnalyzer is called, the field is null and this yields None.
    Option(specAnalyzer)
  }
  
  def getPreSpecificationOrSequents(): Option[Either[PreSpecification, List[PreTheorem]]] =
    // A prespecification wins over theorems when both are set.
    if (prespec != null) Some(Left(prespec))
    else if (theorems != Nil) Some(Right(theorems))
    else None

  def getSpec: Option[Spec] = Option(spec)
}

object FileModel {
  class RegionString(val text: String, var start: Int, var end: Int) {
    override def toString = text

    /**
     * Only the bounds are mutable; toString always returns the unchanged text.
     */
    def setRange(start: Int, end: Int) {
      this.start = start
      this.end = end
    }
  }
}
