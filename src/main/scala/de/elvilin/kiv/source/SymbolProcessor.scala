/*
 * Supplies Eclipse content-assist proposals for a KIV editor. computeCompletionProposals walks
 * back from the caret to a backslash, dot or whitespace and measures the typed word from there.
 * findProposals then picks either symbol completions (KivFont names replaced by their unicode
 * character) after a backslash, or sort-valued selectors after a dot. After whitespace, operation
 * and procedure templates built from the spec and project model are added. A space just before the
 * caret applies the first proposal at once and shows no list; any exception is reported to the
 * console and yields no proposals.
 */
package de.elvilin.kiv.source

import org.eclipse.jface.text.ITextViewer
import org.eclipse.jface.text.contentassist._
import org.eclipse.ui.texteditor.ITextEditor
import kiv.converter.KivFont
import kiv.expr.Funtype
import kiv.printer.prettyprint
import de.elvilin.kiv.ui.Console
import scala.{Array, Char}
import collection.JavaConversions._
import scala.annotation.tailrec
import java.lang.String
import org.eclipse.jface.text.templates.{Template, DocumentTemplateContext, TemplateProposal, TemplateContextType}
import org.eclipse.jface.text.{Region, IDocument}
import de.elvilin.kiv.refactoring.KIVRefactoring

class SymbolProcessor(val editor : ITextEditor) extends IContentAssistProcessor with WithSpec{

  private val NO_CONTEXTS = Array.empty[IContextInformation]
  /**
   * These characters both auto-activate the assistant and stop the backward search for the start
   * of the typed word.
   */
  private val PROPOSAL_ACTIVATION_CHARS = Array('\\', '.')
  private val NO_COMPLETIONS: Array[ICompletionProposal] = Array.empty

  /**
   * The first pair matches when nothing follows the backslash and inserts a plain backslash; every
   * other pair maps one KivFont name to its character, skipping null entries and null name lists.
   */
  val completions: List[(String, String)] = List(("\\ ", "\\")) ++ (for (kc <- KivFont.getKivChars; if kc != null && kc.names != null; key <- kc.names) yield (key, kc.unicode.toString))

  private def findOpsAndProcsProposals(document: IDocument, _offset: Int, _length: Int) = {
    val _spec = spec

    // At document start searchBackwards reports position 0 even when that character is part of the
    // word. Shifting to -1 and lengthening by one keeps offset+1 on the word: for "abc" with the
    // caret at 3, the filter becomes "abc".
    val offset = if (_offset == 0 && !document.getChar(0).isWhitespace) _offset - 1 else _offset
    val length = if (_offset == 0 && !document.getChar(0).isWhitespace) _length + 1 else _length

    val filter = document.get(offset + 1, length-1)

    // Bare whitespace gives an empty filter, so no operations or procedures are listed.
    if (filter.length == 0) Nil
    else
      _spec match {
        case None => Nil
        case Some(_) => {
          val sig = _spec.get.specsignature
          // Keeps only function-typed operations with prioint 0 whose name starts with the filter,
          // and carries their argument types along.
          val ops = for (op <- sig.oplist; if (op != null && op.prioint == 0 && op.opsym.name.startsWith(filter) && Funtype.unapply(op.typ).isDefined))
            yield (op.opsym.name, op.typ, Funtype.unapply(op.typ).get._1)

          val ops_proposals = ops.map({ case (compl, typ, argtypes) =>

            val vars = KIVRefactoring.newVars(argtypes, List(), spec.get.specvars)
            // The ${...} syntax makes each argument an editable template variable.
            val names = vars map (x => "${" + x.xovstring + "}")
            val pattern = compl + "(" + names.mkString(", ") + ")"

            val template = new Template(compl, prettyprint.xpp(typ), "stdType", pattern, true)
            val contextType = new TemplateContextType("stdType")
            val ctx = new DocumentTemplateContext(contextType, document, offset+1, length-1)
            val region = new Region(offset + 1, length-1)
            new TemplateProposal(template, ctx, region, null) {
              override def getDisplayString() = compl + " " + prettyprint.xpp(typ)
            }
          })

          val procs = projectModel.getProcCompletions(file, filter).map({ proc =>
            val compl = proc.procsym.name
            val mode = proc.mode
            // Formal parameter names from a reduced declaration are preferred; without one, names
            // are generated from the mode's parameter types.
            val params = projectModel.getReducedDeclaration(file, proc) match {
              case Some((_, fpl)) => {
                val values = fpl.fvalueparams
                val vars = fpl.fvarparams
                val outs = fpl.foutparams
                val valp = values map (x => "${" + prettyprint.xpp(x) + "}")
                val varp = vars map  (x => "${" + prettyprint.xpp(x) + "}")
                val outp = outs map  (x => "${" + prettyprint.xpp(x) + "}")
                buildParamString(valp, varp, outp)
              }
              case None => {
                val valueparams = mode.mvalueparams
                val varparams = mode.mvarparams
                val outparams = mode.moutparams

                // each parameter type gets a base name and a running index
                val allTypes = (valueparams ++ varparams ++ outparams).distinct
                val dataTypesNames = allTypes.map(typ => (typ, getUniqueVar(typ))).toMap
                // One counter per type is shared by all three parameter groups, so names never
                // repeat. Two nat value parameters and one nat out parameter with base name n give
                // n0, n1 and n2.
                val dataTypesCounter = collection.mutable.Map(allTypes.map(typ => (typ, 0)) :_*)

                val valp = valueparams map (typ => {
                  val counter = dataTypesCounter(typ)
                  dataTypesCounter(typ) = counter + 1
                  "${" + dataTypesNames(typ) + counter + "}"
                })
                val varp = varparams map  (typ => {
                  val counter = dataTypesCounter(typ)
                  dataTypesCounter(typ) = counter + 1
                  "${" + dataTypesNames(typ) + counter + "}"
                })
                val outp = outparams map  (typ => {
                  val counter = dataTypesCounter(typ)
                  dataTypesCounter(typ) = counter + 1
                  "${" + dataTypesNames(typ) + counter + "}"
                })
                buildParamString(valp, varp, outp)
              }
            }

            // strip the ASM name prefix from the procedure name
            val asmName = projectModel.getASMName(file)
            val shortcompl = asmName match {
              // Removes the ASM name and the one character after it, so with ASM name M, "M_foo"
              // is shown as "foo".
              case Some(name) => if (compl startsWith name.name) compl.substring(name.name.length + 1) else compl
              case None => compl
            }

            (shortcompl, prettyprint.xpp(mode), params)
          })

          // Each procedure yields a template with placeholders here and, further down, a second
          // proposal that inserts only its name.
          val procs_templates = procs.map({
            case (replace, typ, pattern) => {
              // Removes newlines so the printed mode fits in the one-line display string.
              val _typ = typ.replace("\n", "")

              val template = new Template(replace, _typ, "", replace + pattern, true)
              val contextType = new TemplateContextType("stdType")
              val ctx = new DocumentTemplateContext(contextType, document, offset+1, length-1)
              val region = new Region(offset + 1, length-1)
              new TemplateProposal(template, ctx, region, null){
                override def getDisplayString() = replace + " " + _typ
              }
            }
          })

          val procs_proposals = procs.map({ case (replace, typ, pattern) =>
            new CompletionProposal(replace, offset + 1, length-1, replace.length, null, replace, null, null)
          })

          ops_proposals ++ procs_proposals ++ procs_templates
        }
      }
  }

  // uses the common name prefix of the flexible spec variables of this type, if there is one
  def getUniqueVar(typ: kiv.expr.Type) = {
    // Returns the part of the first flexible variable's name before its first digit, but only if
    // every flexible variable of this type is that prefix alone or the prefix followed by a digit.
    // So x, x0 and x12 give "x", while x and xs fall back to "_" plus the printed type.
    val specvars = spec.get.specvars.filter(x => x.typ == typ && x.flexiblep)
    if (specvars.nonEmpty) {
      val varNames = specvars.map(_.xovstring)
      val prefix = varNames.head.split(Array('0','1','2','3','4','5','6','7','8','9')).head

      val notUnique = varNames.find(x => !x.startsWith(prefix) || x.length != prefix.length && !x.splitAt(prefix.length)._2.charAt(0).isDigit)
      if (notUnique.isEmpty) prefix else "_" + prettyprint.xpp(typ)
    }
    else {
      "_" + prettyprint.xpp(typ)
    }
  }

  /**
   * Value, var and out parameters are separated by semicolons. Empty value and var lists still
   * leave their separator when a later group exists: [a], [], [c] gives "(a; ; c)", and all empty
   * gives "()".
   */
  def buildParamString(valp: List[String], varp: List[String], outp: List[String]) = {
    val s0 = valp.mkString(", ")
    val s1 = (if (varp.isEmpty && outp.isEmpty) "" else "; ") + varp.mkString(", ")
    val s2 = (if (outp.isEmpty) "" else "; ") + outp.mkString(", ")
    "(" + s0 + s1 + s2 + ")"
  }

  @tailrec
  private def searchBackwards(document : IDocument, offset : Int, delimChars : Array[Char]) : Option[(Int, Char)] = {
    // Running past the start reports position 0 with a space, which callers treat as a whitespace
    // delimiter.
    if (offset < 0)
      Some(0, ' ')
    else if (delimChars.contains(document.getChar(offset)) || document.getChar(offset).isWhitespace)
      Some(offset, document.getChar(offset))
    else
      searchBackwards(document, offset - 1, delimChars)
  }

  private def findSymbolProposals(document: IDocument, bspos: Int, length: Int) = {
    // The name is read after the backslash, but the proposal replaces the backslash too and leaves
    // the cursor after the inserted character.
    val range = document.get(bspos + 1, length - 1)

    val symbols = completions.filter(_._1 startsWith range)
    symbols.map({case (key, replace) =>
      new CompletionProposal(replace, bspos, length, replace.length, null, key + " " + replace, null, null)
    })
  }

  private def findSignatureProposals(document: IDocument, bspos: Int, length: Int) = {
    // Unlike symbol lookup, the dot itself is part of the prefix matched against operation names.
    val range = document.get(bspos, length)

    val selectors = for (spec <- this.spec.toList; op <- spec.specfcts; if op != null && op.opsym.name.startsWith(range) && !op.opsym.name.endsWith(":=")) yield op

    selectors.collect({
      // Only operations whose function type has a sort as result are offered, shown as name: sort.
      case op if Funtype.unapply(op.typ).exists(_._2.sortp)=>
        val res = Funtype.unapply(op.typ).get._2
        val name = op.opstring
        val typ = res.toSort.sortstring

        new CompletionProposal(name, bspos, length, name.length, null, name+": "+typ, null, null)
    })
  }

  private def findProposals(document : IDocument, bspos : Int, length : Int) = {
    if (document.getChar(bspos) == '\\')
      findSymbolProposals(document, bspos, length)
    else if (document.getChar(bspos) == '.')
      findSignatureProposals(document, bspos, length)
    else
      Nil
  }

  def computeCompletionProposals(viewer: ITextViewer, _offset: Int): Array[ICompletionProposal] = try {
    val document = viewer.getDocument()
    val isSpace = _offset != 0 && document.getChar(_offset - 1) == ' '
    // A space before the caret moves the caret back over it, so "abc |" completes "abc".
    val offset = if (isSpace && _offset != 0) _offset - 1 else _offset

    val (start, character) = searchBackwards(document, offset - 1, PROPOSAL_ACTIVATION_CHARS) getOrElse {
      return NO_COMPLETIONS
    }

    // The length counts the delimiter plus the typed characters.
    val length = offset - start
    var proposals: List[ICompletionProposal] = findProposals(document, start, length)
    if (character.isWhitespace) {
      proposals ++= findOpsAndProcsProposals(document, start, length)
    }

    val isDot = document.getChar(start) == '.'
    // A lone dot is not completed automatically on space.
    val doComplete = !isDot || length > 1

    // a typed space applies the first proposal directly instead of showing the list
    if (isSpace) {
      if (doComplete)
        // Only the first proposal is applied, in the order ops, symbols or selectors, procedures,
        // templates; the list is not sorted in this branch.
        proposals.headOption.map(p => p.apply(document))
      NO_COMPLETIONS
    }
    else
      proposals.toArray.sortBy(_.getDisplayString())
  }
  catch {
    // Any exception ends this request with an empty proposal array instead of propagating to the
    // editor.
    case e: Exception => {
      Console.error.println("completion failed")
      Console.error.printShort(e)
      NO_COMPLETIONS
    }
  }

  def computeContextInformation(viewer : ITextViewer, offset : Int) : Array[IContextInformation] = {
    // No context information is ever offered.
    NO_CONTEXTS
  }

  def getCompletionProposalAutoActivationCharacters() : Array[Char] = {
    PROPOSAL_ACTIVATION_CHARS
  }

  override def getContextInformationAutoActivationCharacters() : Array[Char] = {
    // Null here means no characters auto-activate context information.
    null
  }

  override def getErrorMessage() : java.lang.String = {
    null
  }

  override def getContextInformationValidator() : IContextInformationValidator = {
    null
  }
}
