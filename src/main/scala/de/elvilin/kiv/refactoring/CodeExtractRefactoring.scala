package de.elvilin.kiv.refactoring

import kiv.parser._
import kiv.expr._
import kiv.util._
import kiv.printer.prettyprint
import kiv.parser.{PreTheorem => Theorem}

import de.elvilin.kiv.resources._

import scala.collection.mutable.ListBuffer
import de.elvilin.kiv.source.parser._
import kiv.util.ScalaExtensions._
import org.eclipse.core.resources.IFile
import org.eclipse.core.runtime.IProgressMonitor
import org.eclipse.jface.text.ITextSelection
import org.eclipse.jface.viewers.ISelection
import org.eclipse.ltk.core.refactoring._
import org.eclipse.ui.texteditor.ITextEditor

//var extracttype, 0 --> Operation
//var extracttype, 1 --> Predicate
//var extracttype, 2 --> Function
//var extracttype, 3 --> who knows --> heuristik
class CodeExtractRefactoring(var extracttype : Int, editor : ITextEditor, selection : ISelection, file : IFile, fileModel: FileModel) extends Refactoring{

  /**
   * editedName is never assigned in this class. It must be set before createChange, since it names
   * every inserted construct.
   */
  var editedName: String = _
  var selectedString : String = _
  var selectedLocation : Location = _
  var variableParametersProcedure : PreFpl = _
  /**
   * This is written only by getPositionOfBracketSemicolon.
   */
  var bracketSemicolonLocation : Int = _
  /**
   * This stays "" for programs; only expressions set a return type.
   */
  var returntype = ""
  var variables : List[Xov] = _
  /**
   * This is the selection without enclosing brackets or a final ";". All containment tests against
   * parser nodes use it.
   */
  var hackLocation : Location = _



  setSelectionInformation
  initialise

  def setSelectionInformation(){
    try{
      selection match{
        case textSelection : ITextSelection =>
          selectedString = textSelection.getText
          // Location is built from start line, end line, offset and length. The range checks in
          // this class read only position and length.
          selectedLocation = new Location(textSelection.getStartLine, textSelection.getEndLine, textSelection.getOffset, textSelection.getLength)
        case _ =>
      }
    }catch{
      // Failures are printed and swallowed, so selectedString and selectedLocation can stay null.
      case e : Throwable => println(e)
    }
  }

  //what needs to be initialised?
  //  - variables
  //  - extracttype, decide here
  //  - From where to where is the string
  //-----------------------------------------------------------------------------------------------------------------

  def initialise(){
    val docProv= editor.getDocumentProvider
    // Returning here leaves variables unset and extracttype as passed in.
    if (docProv == null) return
    val document = docProv.getDocument(editor.getEditorInput); 

    //gets all Variables which are found in the selectedLocation
    val allKivTokens = getAllKivTokenInSelectedLocation
    // This token-based list is the fallback. It is overwritten below only when a single enclosing
    // PreExpr or PreProg with a location is found.
    variables = findPreXovForSelectedLocationFromKivToken(allKivTokens)
   
    hackLocation = selectedLocation
    applyHackLocation
    val preProgOrPreExpr = getPreProgOrPreExprForSelectedLocation
    if(preProgOrPreExpr != null){
      preProgOrPreExpr match{
        case Right(preExpr : PreExpr) =>

          //To overcome the problem, that an expression on the last level does not have a location,
          //you take the location of the outer expression and with the region the expression
          //this of course only when manually selected Location and Location from the Parser Result did not match
          preExpr.location match{
            case Some(location) => {
              // The selection is replaced by the parser's location only when applyHackLocation
              // stripped nothing. Any stripping creates a new, narrower Location, so the two are
              // no longer equal. The new location may be larger than the selection, so
              // selectedString grows to cover the whole node.
              if(hackLocation == selectedLocation){
                selectedLocation = location
                selectedString = document.get(location.position,location.length)
              }
              //list of free variables
              val freeVars = preExpr.getFreeVariables(List())

              //getAllPreXov gets all Variables, but some of them are contained within freeVars
              //because they are instantiated within the selectedExpression
              var allVars = preExpr.getAllPreXov()

              //so this removes all the freeVariable
              //then you have only all variables which need to be parameterised
              val varsWithoutFreeVars = allVars.filter(xov => freeVars.contains(xov) == false)

              //create list with unique elements (for example, the same string which appears twice)
              variables = varsWithoutFreeVars.map(xov => xov.xov).distinct

              //the type of the expression becomes the return type
              returntype = prettyprint.xpp(preExpr.typ)

              // Type 3 is resolved from the node kind: a bool expression becomes a predicate (1),
              // any other expression a function (2), and a program an operation (0).
              if(extracttype == 3){
                if(returntype == "bool"){
                  extracttype = 1
                }
                else {
                  extracttype = 2
                }
              }
            }
            case None => 
          }

        case Left(preProg : PreProg) =>
          preProg.location match{
            case Some(location) => {
              if(hackLocation == selectedLocation){
                selectedLocation = location
                selectedString = document.get(location.position,location.length)
              }
              //list of free variables
              val freeVars = preProg.getFreeVariables(List())
              println("FreeVars: " + freeVars)

              //getAllPreXov gets all Variables, but some of them are contained within freeVars
              //because they are instantiated within the selectedExpression
              var allVars = preProg.getAllPreXov()
              println("AllVars: " + allVars)

              //so this removes all the freeVariable
              //then you have only all variables which need to be parameterised
              val varsWithoutFreeVars = allVars.filter(xov => freeVars.contains(xov) == false)

              //create list with unique elements (for example, the same string which appears twice)
              variables = varsWithoutFreeVars.map(xov => xov.xov).distinct

              if(extracttype == 3){
                extracttype = 0
              }
            }
            case None =>
          }
      }
    }
  }
  //-----------------------------------------------------------------------------------------------------------------

  // narrows hackLocation by the leading brackets and by the trailing brackets or final semicolon of the selection
  def applyHackLocation(){
    // Precondition: selectedString is non-null; an empty selection or one of brackets only is
    // stripped to its end. Example: "({a + b});" has 2 leading
    // characters stripped (position + 2, length 8), then ';', ')' and '}' (length 5), leaving "a +
    // b". A ';' is stripped only as the very last character.
    var i = 0;
    while(i < selectedString.length && (selectedString.charAt(i) == '(' || selectedString.charAt(i) == '{')){
      hackLocation = new Location(hackLocation.line, hackLocation.column, hackLocation.position + 1 , hackLocation.length - 1)
      i = i + 1
    }

    var j = selectedString.length() - 1
    while(j >= i && (selectedString.charAt(j) == ')' || selectedString.charAt(j) == '}' ||
      (selectedString.charAt(j) == ';' && j==selectedString.length() - 1))){
      hackLocation = new Location(hackLocation.line, hackLocation.column, hackLocation.position, hackLocation.length - 1)
      j = j - 1
    }
  }

  /*

     For Beispiel

     variableParemeterProcedure.valueparams contains Variables which are defined as value parameters
     variables is a list, with variables which has to be parameterised
     with filter you get a new list with Prexov, which is containing in both lists, the variableParametersProcedure and variables
     with map you get a list of strings instead of prexov
     and finally with mkString you convert the list of strings into one string, where the elements are seperated by ", "
     something like -> "a, b"

     do this for all three lists and concatenate the strings
     */
  def variableParameterString(variables : List[Xov]) : String = {
    if(variableParametersProcedure == null){
      return ""
    }
    val listValue =  variableParametersProcedure.valueparams.filter(prexov => variables.contains(prexov.xov)).map(prexov => prexov.xov.xovsym.name)
    val listVar = variableParametersProcedure.varparams.filter(prexov => variables.contains(prexov.xov)).map(prexov => prexov.xov.xovsym.name)
    val listOut = variableParametersProcedure.outparams.filter(prexov => variables.contains(prexov.xov)).map(prexov => prexov.xov.xovsym.name)

    // The order follows the procedure's parameter lists, not the variables list. Example: value a,
    // var b, no out gives "(a; b; )".
    return "(" + listValue.mkString(", ") + "; " + listVar.mkString(", ") + "; " + listOut.mkString(", ")+ ")"

  }

  def variableParameterStringOp(variables : List[Xov]) : String = {
    if(variables == null){
      return ""
    }

    val symbols = variables.map(xov => xov.xovsym.name)
    // A null list gives "", an empty list gives "()".
    return "(" + symbols.mkString(", ") + ")"
  }

  def variableParameterStringForDeclarationOfFunction(variables : List[Xov]) : String = {
    // Example: x : nat, y : nat with returntype nat gives "nat × nat → nat".
    return variableParameterStringForDeclarationOfPredicate(variables) + " \u2192 " + returntype
  }

  def variableParameterStringForDeclarationOfPredicate(variables : List[Xov]) : String = {
    val variableTypes = variables.map(xov => prettyprint.xpp(xov.typ))
    // An empty variable list gives "", so the declaration reads "name : ;".
    return variableTypes.mkString(" \u00d7 ")
  }

  /*
     gets all kivToken in selected Location
     */
  def getAllKivTokenInSelectedLocation : List[KIVToken] = {
    // Only tokens lying completely inside the selection are kept; partial overlaps are left out.
    return fileModel.tokens.filter(kivToken => kivToken.location.position >= selectedLocation.position && kivToken.location.position + kivToken.location.length <= selectedLocation.position + selectedLocation.length)
  }

  /*
     returns a list of Xov
     In this list you will find all Variables, which are contained in the selected Location
     */

  def findPreXovForSelectedLocationFromKivToken(tokens : List[KIVToken]) : List[Xov] = {
    // Variable tokens whose prexov is not a PreXov map to null. distinct keeps at most one such
    // null.
    return tokens.filter(kivToken => kivToken.isInstanceOf[VariableToken]).
      map(kivToken => kivToken match{
        case v : VariableToken => v.prexov match{
          case xov : PreXov => xov.xov
          case _ => null
        }
        case _ => null
      }).distinct
  }

  /*
     This is the location where the new Axiom/Function/Predicate will be placed
     */
  def getInsertionLocationForPredicate : Location = {
    return getInsertionLocationForAxiom
  }

  def getInsertionLocationForFunction : Location = {
    return getInsertionLocationForAxiom
  }

  def getInsertionLocationForAxiom : Location = {
    val axiomToken = fileModel.findDefinitionToken("axioms")
    val line = 0
    val column = 0
    val length = 0
    var position = 0
    axiomToken match{
      // The + 1 puts the new text one character after the "axioms" keyword. Without that keyword
      // it goes to position 0.
      case Some(token) => position = token.location.position + token.location.length + 1
      case None => position = 0
    }

    return new Location(line,column,position,length)
  }

  /*
     searches all PreDeclaration Objects in the file
     if the selectedLocation is contained, in any of these PreDeclaration Objects, then

     then I assume that I have selected a sourcecode within an operation
     or a prog within a theorem
     */
  def getPreProgOrPreExprForSelectedLocation : Either[PreProg, PreExpr] = {
    val listDeclarations = fileModel.getPreSpecificationOrSequents() match{
      case Some(specOrSequents) => {
        specOrSequents match{
          case Left(prespec) => {prespec.declarations.filter(declaration => declaration match{
              case preoperation : PreOperationDeclaration => preprogContainsLocation(preoperation)
              case _ => false
            }) ++ prespec.theorems.filter(theoremStatement => theoremContainsLocation(theoremStatement))
          }
          case Right(theorems) => {theorems.filter(theoremStatement => theoremContainsLocation(theoremStatement))}
        }
      }
      case None => List()
    }

    // Exactly one enclosing operation or theorem is required. With zero or several, null is
    // returned and initialise leaves variables and extracttype as they are.
    if(listDeclarations.size != 1){
      return null
    }

    val progOrSeq : Option[Any] = listDeclarations.head match{
      case preoperation : PreOperationDeclaration => Some(preoperation.preprog)
      case theorem : Theorem => Some(theorem.preseq)
      case _ => None
    }

    var kivtype : Option[KivType] = None
    //if preprog is PreProg, you have searched within a operation
    //if preprog is PreSeq, you have searched within a theorem
    progOrSeq match{
      //preoperation
      case Some(p : PreProg) => kivtype = findKivTypeForSelectedLocation(p)
      //theorem
      case Some(x : PreSeq) => {
        val patantList = x.patant match{
          case prefl : PreFl1 => prefl.patfmalist1
          case _ => List()
        }
        val patsucList = x.patsuc match{
          case prefl : PreFl1 => prefl.patfmalist1
          case _ => List()
        }
        // Antecedent and succedent formulas are searched as one list, so a selection touching
        // formulas on both sides finds nothing.
        kivtype = findKivTypeForSelectedLocation(patantList ++ patsucList)
      }
      case _ => None
    }

    //You have searched each component of the operation or the theorem and now the result
    kivtype match {
      case Some(t) => {
        t match{
          case x : PreExpr => {
            println("Found Expression: " + x + " Location: " + x.location)
            return Right(x)
          }
          case x : PreProg => {
            println("Found Prog: " + x + " Location: " + x.location)
            return Left(x)
          }
          case _ => println("Anderer Kivtype gefunden als PreExpr oder PreProg")
        }
      }
      case None => println("Kivtype mit passender Location nicht gefunden!")
    }
    return null
  }

  /**
     searches for a PreExpr or PreProg within a PreProg whose location contains the hackLocation
     It is recursive, so it also searches in the Subobjects of PreProg objects, till a match is found
     Match doesn't exactly mean to be equal.
    */
  def findKivTypeForSelectedLocation(prog:PreProg) : Option[KivType] = {
    // A node without a location can never match itself; only its children can.
    var thisopt:Option[KivType] = None
    prog.location match{
      case Some(location) => {
        if(location.position <= hackLocation.position && hackLocation.position + hackLocation.length <= location.position+location.length){
          thisopt = Some(prog)
        }
      }
      case None =>
    }

    /*
       What to do if prog is a PreProg or a PreExpr
       */
    var subopt:Option[KivType] = None
    prog match{
      /*
         This code generally looks for PreExpr components within the PreProg
         If it finds something, it will do the same recursive function again
         */
      case p:UnaryProg => subopt = findKivTypeForSelectedLocation(p.prog)
      case p:PreAtomic => {
        subopt = findKivTypeForSelectedLocation(p.expr)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.prog))
      }
      case p:BinaryProg => {
        subopt = findKivTypeForSelectedLocation(p.prog1)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.prog2))
      }
      case p:Interleaving => {
        subopt = findKivTypeForSelectedLocation(p.prog1)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.prog2))
      }
      case p:IfConstruct => {
        subopt = findKivTypeForSelectedLocation(p.bxp)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.prog1))
        subopt = subopt.orElse(p.prog2 match{
          case Some(p2) => findKivTypeForSelectedLocation(p2)
          case None => None
        })
      }
      case c:WhileConstruct =>{
        subopt = findKivTypeForSelectedLocation(c.bxp)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(c.prog))
      }
      case p : PreLoop =>{
        subopt = findKivTypeForSelectedLocation(p.prog)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.cxp))
      }
      case p : PreChoose =>{
        p.patchoosevl match{
          case v : PreVl1 => {
            // When either guard field is null, no child is searched, including the variable list.
            if(p.patbxp != null && p.prog != null) {
              subopt = findKivTypeForSelectedLocation(v.patvarlist1)
              subopt = subopt.orElse(findKivTypeForSelectedLocation(p.patbxp))
              subopt = subopt.orElse(findKivTypeForSelectedLocation(p.prog))
              subopt = subopt.orElse(p.prog2 match{
                case Some(p3) => findKivTypeForSelectedLocation(p3)
                case None => None
              })
            }
          }
          case _ =>
        }
      }
      case p : PreForall => {
        p.patforallvl match{
          case v : PreVl1 =>{
            if(p.patbxp != null && p.prog != null){
              subopt = findKivTypeForSelectedLocation(v.patvarlist1)
              subopt = subopt.orElse(findKivTypeForSelectedLocation(p.patbxp))
              subopt = subopt.orElse(findKivTypeForSelectedLocation(p.prog))
            }
          }
          case _ =>
        }
      }
      case p : PreVblock => {
        p.patvdl match{
          case v : PreVdl1 => {
            if(p.prog != null){
              // Each declaration contributes its variable and, for PreVardecl, its initial term.
              subopt = findKivTypeForSelectedLocation(convertToPreExprList(v.patvdecllist1))
              subopt = subopt.orElse(findKivTypeForSelectedLocation(p.prog))
            }
          }
          case _ =>
        }
      }
      case p : PreCall => {
        val preapl = p.patapl
        subopt = findKivTypeForSelectedLocation(preapl.return_parameters)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(preapl.value_parameters))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(preapl.variable_parameters))
      }
      case p : PrePrecall => {
        val preapl = p.apl
        subopt = findKivTypeForSelectedLocation(preapl.return_parameters)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(preapl.value_parameters))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(preapl.variable_parameters))
      }
      case p : PreBcall =>{
        val preapl = p.patapl
        subopt = findKivTypeForSelectedLocation(preapl.return_parameters)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(preapl.value_parameters))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(preapl.variable_parameters))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.patcxp))
      }
      case p : PreParasg1 => {
        p.patassignlist1 match{
          case lst : List[PreAssign] => subopt = findKivTypeForSelectedLocation(convertAssignsToPreExprList(lst))
          case _ =>
        }
      }
      case p : PreParasg3 => {
        if(p.patassignlist1 != null && p.patassignlist2 != null){
          subopt = findKivTypeForSelectedLocation(convertAssignsToPreExprList(p.patassignlist1))
          subopt = subopt.orElse(findKivTypeForSelectedLocation(convertAssignsToPreExprList(p.patassignlist2)))
        }
      }
      case p : PreAssert => subopt = findKivTypeForSelectedLocation(p.fma)
      case p : PreAwait => subopt = findKivTypeForSelectedLocation(p.patbxp)
      case p : PreExprprog => subopt = findKivTypeForSelectedLocation(p.patfma)
      case p : PreAnnotation => subopt = findKivTypeForSelectedLocation(getAllPreExprFromAssertionList(p.assertionlist))
      case _ =>
    }

    // Child matches win over this node, so the innermost node that encloses hackLocation is
    // returned. Among children, the first one that matches wins, in the order listed above.
    return subopt.orElse(thisopt)
  }

  def findKivTypeForSelectedLocation(expr:PreExpr) : Option[KivType] = {
    var thisopt:Option[KivType] = None
    /*
       Checks if the current PreExpr is matching
       */
    expr.location match{
      case Some(location) => {
        if(location.position <= hackLocation.position && hackLocation.position + hackLocation.length <= location.position+location.length){
          thisopt = Some(expr)
        }
      }
      case None =>
    }



      /*
     What to do, when the prog is a PreProg or a PreExpr
     */
      var subopt:Option[KivType] = None
      expr match{
      /*
         This code generally looks for PreExpr components within the PreProg
         If it finds something, it will do the same recursive function again
         */
      case e:UnaryExpr => subopt = findKivTypeForSelectedLocation(e.fma)
      case p:PrimedXov => subopt = findKivTypeForSelectedLocation(p.fma)
      case b:BinaryExpr => {
        subopt = findKivTypeForSelectedLocation(b.fma1)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(b.fma2))
      }
      case b:ProgWithPostCondition => {
        subopt = findKivTypeForSelectedLocation(b.fma)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(b.prog))
      }

      case p:PreRgbox => {
        subopt = findKivTypeForSelectedLocation(p.fma)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.guar))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.inv))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.prog))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.rely))
        subopt = subopt.orElse(p.vl match{
          case v : PreVl1 => findKivTypeForSelectedLocation(v.patvarlist1)
          case _ => None
        })
      }

      case r:PreRgdia =>{
        subopt = findKivTypeForSelectedLocation(r.fma)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(r.guar))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(r.inv))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(r.prog))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(r.run))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(r.run))
        subopt = subopt.orElse(findKivTypeForSelectedLocation(r.rely))
        subopt = subopt.orElse(r.vl match{
          case v : PreVl1 => findKivTypeForSelectedLocation(v.patvarlist1)
          case _ => None
        })
      }

      case p:PreAp => {
        subopt = findKivTypeForSelectedLocation(p.fct)
        subopt = subopt.orElse(findKivTypeForSelectedLocation(p.termlist))
      }

      case p:PreLambda => {
        p.vl match{
          case v:PreVl1 =>  {
            if(p.fma != null) {
              subopt = findKivTypeForSelectedLocation(p.fma)
              subopt = subopt.orElse(findKivTypeForSelectedLocation(v.patvarlist1))
            }
          }
          case _ =>
        }
      }
      case p:PreAll => {
        p.vl match{
          case v : PreVl1 => {
            if(p.fma != null){
              subopt = findKivTypeForSelectedLocation(p.fma)
              subopt = subopt.orElse(findKivTypeForSelectedLocation(v.patvarlist1))
            }
          }
          case _ =>
        }
      }
      case p:PreEx => {
        p.vl match{
          case v : PreVl1 => {
            if(p.fma != null){
              subopt = findKivTypeForSelectedLocation(p.fma)
              subopt = subopt.orElse(findKivTypeForSelectedLocation(v.patvarlist1))
            }
          }
          case _ =>
        }
      }
      case p : PreNumexpr => {
        if(p.patnumexpr != null){
          subopt = findKivTypeForSelectedLocation(p.patnumexpr)
        }
      }
      case p : PreVarprogexpr => {
        p.vl match{
          case v : PreVl1 => {
            if(p.prog != null){
              subopt = findKivTypeForSelectedLocation(v.patvarlist1)
              subopt = subopt.orElse(findKivTypeForSelectedLocation(p.prog))
            }
          }
          case _ =>
        }
      }
      case _ =>
    }

    println("aktuelle Expression: " + expr + " Location von aktueller Expression: " + expr.location + " passend: " + thisopt.isDefined)
    return subopt.orElse(thisopt)
  }

  /**
   * This returns None when no element, or more than one element, contains hackLocation. A
   * selection spanning two list elements therefore finds nothing here, and the caller falls back
   * to its own node.
   */
  def findKivTypeForSelectedLocation(listExpr:List[PreExpr]) : Option[KivType] = {
    val list = listExpr.map(expr => findKivTypeForSelectedLocation(expr))
    val filteredList = list.filter(kivType => kivType.isDefined)
    if(filteredList.size != 1){
      return None
    }
    else{
      return filteredList.head
    }
  }

  def convertAssignsToPreExprList(list : List[PreAssign]) : List[PreExpr] = {
    return list.flatMap(preAssign => preAssign match{
      // A PreRasg contributes only its variable, having no term.
      case preasg : PreAsg => List(preasg.patvar, preasg.patterm)
      case prerasg : PreRasg => List(prerasg.patvar)
      case precasg : PreCasg => List(precasg.patvar, precasg.patterm)
    })
  }

  def convertToPreExprList(list : List[PreVdecl]) : List[PreExpr] = {
    return list.flatMap(preVdecl => preVdecl match{
      case vardecl : PreVardecl => List(vardecl.patvar, vardecl.patterm)
      case rvardecl : PreRvardecl => List(rvardecl.patvar)
    })
  }

  private def getAllPreExprFromAssertionList(assertionlist : List[PreAssertion]) : List[PreExpr] = {
    return assertionlist.flatMap(assertion => getAllPreExpr(assertion))
  }

  /**
   * Null fields are left out, so only present subformulas are searched.
   */
  private def getAllPreExpr(assertion : PreAssertion) : List[PreExpr] = {
    return assertion match{
      case preassertion: PreContractassert => preassertion.subst.terms ++ preassertion.subst.vars
      case preassertion: PreWfinvassert => if(preassertion.invariant != null && preassertion.wfbound != null) List(preassertion.invariant, preassertion.wfbound) else List()
      case preassertion: PreWfassert => if(preassertion.wfbound != null) List(preassertion.wfbound) else List()
      case preassertion: PreStructassert => if(preassertion.structbound != null) List(preassertion.structbound) else List()
      case preassertion: PreInvassert => if(preassertion.invariant != null) List(preassertion.invariant) else List()
      case preassertion: PreCutassert => if(preassertion.cutfma != null) List(preassertion.cutfma) else List()
      case _ => List()
    }
  }




  /*
     returns the location, where the new Declaration can be inserted
     Way the calculation is done:
     - It finds PreOperationDeclaration Objects, where my selectedLocation lies within the prog
     - if exactly one is found, the new declaration is inserted after the "};" which ends that procedure
     - otherwise it is inserted at the selected position
     */
  def getInsertionLocationForDeclaration() : Location = {

    val enclosingLocation = getLocationFromEnclosingDeclaration
    val insertLocation =
      if (enclosingLocation != None){
        val line = 0
        val column = 0
        //insert after the "};" which ends the procedure
        val length = 0
        // The + 2 skips the "}" and ";" so the new operation lands after the enclosing procedure's
        // "};".
        val position = bracketSemicolonLocation+2
        new Location(line,column,position,length)
      }
      else {
        // no procedure found, I assume now that the whole part which I have marked is within the theorem
        println("no procedure found!!!")
        println("Bracket Semiclon: " + bracketSemicolonLocation)
        val line = 0
        val column = 0
        val length = 0
        val position = selectedLocation.position
        new Location(line,column,position,length)
      }
    return insertLocation
  }

  def getLocationFromEnclosingDeclaration : Option[Location] = {
    val listDeclarations = fileModel.getPreSpecificationOrSequents() match{
      case Some(specOrSequents) => {
        specOrSequents match{
          case Left(prespec) => prespec.declarations.filter(declaration => {
            declaration match{
              case preoperation : PreOperationDeclaration => preprogContainsLocation(preoperation)
              case _ => false
            }
          })
          case _ => List()
        }
      }
      case None => List()
    }
    var listOperation = listDeclarations.filterType[PreOperationDeclaration]
    if(listOperation.size == 1){
      variableParametersProcedure = listOperation.head.fpl
      return listOperation.head.preprog.location
    }
    else{
      return None
    }
  }

  def preprogContainsLocation(operation : PreOperationDeclaration) : Boolean = {
    val loc = operation.preprog.location
    println(loc + " --------------------- " + selectedLocation)
    val locOfLastToken = operation.preprog.locations.lastOption
    loc match {
      // The operation's range runs from its procedure symbol to the "};" found after its last
      // token. Calling getPositionOfBracketSemicolon here also sets bracketSemicolonLocation as a
      // side effect.
      case Some(_) =>  operation.procsym.loc.position <= selectedLocation.position && (getPositionOfBracketSemicolon(locOfLastToken.get)) >= selectedLocation.position + selectedLocation.length
      case None => false
    }
  }

  def theoremContainsLocation(theorem : Theorem) : Boolean = {
    val loc = if(theorem.preseq != null) theorem.preseq.location else None

    println("Theorem Preseq Location: " + loc + " --------------------- " + selectedLocation)
    loc match {
      case Some(seqLocation) => seqLocation.position <= selectedLocation.position && // after the start of the prog
                        seqLocation.position + seqLocation.length  + 5>= selectedLocation.position + selectedLocation.length // and before the end of the prog
      case None => false
    }
  }

  def getPositionOfBracketSemicolon(lastTokenLocation : Location) : Int = {
    val tokens = fileModel.tokens

    val lastToken = tokens.find(kivtoken => kivtoken.location == lastTokenLocation)
    var index = 0
    lastToken match {
      case Some(x) => index = tokens.indexOf(lastToken.get)
      case None => 0
    }

    // This drops the first index tokens. If the last token's location is not found, index stays 0
    // and the search starts at the first token of the file.
    val tokensFromLast = tokens.takeRight(tokens.size - index)

    //A procedure ends with "};", so check for the "}" and the following ";"
    val bracketToken = tokensFromLast.find(x => x.stringPresentation == "}" && nextToken(tokensFromLast, x).stringPresentation == ";" )

    // bracketToken is an Option, so size 1 means a "}" followed by ";" was found. Otherwise the
    // last token's position is returned and bracketSemicolonLocation keeps its previous value.
    if(bracketToken.size == 1){
      bracketSemicolonLocation = bracketToken.head.location.position
      return bracketSemicolonLocation
    }
    else return (lastTokenLocation.position)

  }

  private def nextToken(list: List[KIVToken], token:KIVToken): KIVToken = {
    val index = list.indexOf(token)
    return list.apply(index+1)
  }

  def getName() : String = {
    "CodeExtractRefactoring"
  }

  override def checkFinalConditions(monitor:IProgressMonitor): RefactoringStatus = {
    return new RefactoringStatus()
  }

  override def checkInitialConditions(monitor:IProgressMonitor):RefactoringStatus = {
    println("Check initial conditions")
    val refactoringStatus = new RefactoringStatus
    // addInfo records an info entry only; the status does not become fatal.
    if(selectedString == null || selectedLocation == null){
      println("Initial Conditions not fulfilled")
      refactoringStatus.addInfo("Nothing selected, which could be extracted")
    }
    return refactoringStatus
  }

  override def createChange(monitor:IProgressMonitor):Change = {

    val docProv= editor.getDocumentProvider
    // Without a document provider no change is produced and null is returned.
    if (docProv == null) return null
    val document = docProv.getDocument(editor.getEditorInput); 

    monitor.beginTask("Creating change...", IProgressMonitor.UNKNOWN)

    var extractListBuffer = new ListBuffer[org.eclipse.ltk.core.refactoring.Change]()
    ResourceProperties.toResourceProperties(ResourceLookup.activeProject).projectModel

    def semicolonInSameLine() : Boolean = {
      /*
         Checks if there is a ";" after the selection
         in the line of the last selected token
         */
      var lastLineOfSelectedString = -1
      val lastToken = getAllKivTokenInSelectedLocation.lastOption
       lastToken match{
        case Some(kivtoken) => {
          lastLineOfSelectedString = kivtoken.location.line
        }
        case None => lastLineOfSelectedString = -1
      }

      // This is true when a ";" token on the last selected token's line ends after the selection's
      // end. With no selected tokens the line is -1, which matches nothing.
      if(fileModel.tokens.filter(token => token.location.line == lastLineOfSelectedString &&
        token.stringPresentation == ";" &&
        token.location.position + token.location.length > selectedLocation.position + selectedLocation.length).nonEmpty){

        return true
      }

      return false
    }

    def insideLargeTheorem() : Boolean = {
      /*
         Checks if the selection lies within the sequent of a theorem
         */
      def getAllTheorems() = {
        fileModel.getPreSpecificationOrSequents() match{
          case Some(specOrSequents) => {
            specOrSequents match{
              case Left(prespec) => prespec.theorems
              case _ => List()
            }
          }
          case None => List()
        }
      }

      try{
        val preseqs = getAllTheorems().map(theorem => theorem.preseq)
        // A sequent without a location makes .get throw. The catch turns this into false for the
        // whole check.
        val locations = preseqs.map(preseq => preseq.location.get)
        val bigTheorem = locations.filter(location => location.position <= selectedLocation.position && location.position + location.length >= selectedLocation.position  + selectedLocation.length )
        return !bigTheorem.isEmpty
      } catch{
        case exp : Throwable => {
          return false
        }
      }
    }

    println(variables)
    // getInsertionLocationForDeclaration must run before variableParameterString. It is what sets
    // variableParametersProcedure; without it the parameter string is "".
    if( extracttype == 0 ) {
      //Declaration
      val insertionLocation = getInsertionLocationForDeclaration

      //preparing the code of inserting
      val insertContent =
        "\n\n" +
          editedName + ":\n" +
          editedName + "#" + variableParameterString(variables) +"\n" +
          "{\n" +
          "  " + selectedString + "\n" +
          "};\n"

      //replace Content
      val replaceContent =
        editedName + "#" + variableParameterString(variables) + ";"

      // The operation goes after the enclosing procedure's "};", or at the selection start when no
      // single procedure encloses the selection.
      extractListBuffer += new InsertTextChange(document,insertionLocation, editedName, insertContent)
      extractListBuffer += new ReplaceTextChange(document, selectedLocation, editedName, replaceContent) 

    }

    println("Semicolon in same Line: " + semicolonInSameLine())
    println("Inside Large Theorem: " + insideLargeTheorem())

    // The three extracttype branches are independent. If initialise found no enclosing node,
    // extracttype can still be 3 here, and the result is an empty composite change.
    if( extracttype == 1) {

      val declarationLocation =
        fileModel.findDefinitionToken("predicates") match {
          case Some(token) => {
            val line = 0
            val column = 0
            val position = token.location.position + token.location.length + 1
            val length = 0
            new Location(line,column,position,length)
          }
          case None => {
            val line = 0
            val column = 0
            val position = 0
            val length = 0
            new Location(line,column,position,length)
          }
        }

      val declarationContent =
        editedName + " : " + variableParameterStringForDeclarationOfPredicate(variables) + ";\n"

      //Predicate
      val insertionLocation = getInsertionLocationForPredicate

      val insertContent =
        editedName + ":\n" +
          editedName + variableParameterStringOp(variables) + " \u2194 " + (if(!(selectedString.endsWith(";"))) selectedString + ";" else selectedString)  + "\n" +
          "\n"

      // The call gets its own ";" only when no ";" already follows on the last selected line and
      // the selection is not inside a theorem sequent.
      val replaceContent = if(semicolonInSameLine() == false && insideLargeTheorem() == false){
        editedName  + variableParameterStringOp( variables) + ";"
      } else {
        editedName  + variableParameterStringOp( variables)
      }

      // All three changes are computed against the unchanged document: the call replaces the
      // selection, the definition goes after "axioms", and the signature goes after "predicates".
      extractListBuffer += new ReplaceTextChange(document, selectedLocation, editedName, replaceContent) 
      extractListBuffer += new InsertTextChange(document,insertionLocation, editedName, insertContent)
      extractListBuffer += new InsertTextChange(document,declarationLocation, editedName, declarationContent)
    }

    if( extracttype == 2) {

      val declarationLocation =
        fileModel.findDefinitionToken("functions") match {
          case Some(token) => {
            val line = 0
            val column = 0
            val position = token.location.position + token.location.length + 1
            val length = 0
            new Location(line,column,position,length)
          }
          case None => {
            val line = 0
            val column = 0
            val position = 0
            val length = 0
            new Location(line,column,position,length)
          }
        }

      val declarationContent =
        editedName + " : " + variableParameterStringForDeclarationOfFunction(variables) + ";\n"

      //Function
      val insertionLocation = getInsertionLocationForFunction

      val insertContent =
        editedName + ":\n" +
          editedName + variableParameterStringOp(variables) + " = " + (if(!(selectedString.endsWith(";"))) selectedString + ";" else selectedString) + "\n" +
          "\n"

      val replaceContent = if(semicolonInSameLine() == false && insideLargeTheorem() == false){
        editedName + variableParameterStringOp( variables) + ";"
      } else {
        editedName + variableParameterStringOp( variables)
      }

      // The same layout as the predicate case applies, with the signature placed after
      // "functions".
      extractListBuffer += new ReplaceTextChange(document, selectedLocation, editedName, replaceContent) 
      extractListBuffer += new InsertTextChange(document,insertionLocation, editedName, insertContent)
      extractListBuffer += new InsertTextChange(document,declarationLocation, editedName, declarationContent)
    }
    return new CompositeChange("composite",extractListBuffer.toArray)
  }
}
