package de.elvilin.kiv.source

import org.eclipse.jface.text.hyperlink.IHyperlink
import org.eclipse.jface.text.FindReplaceDocumentAdapter
import org.eclipse.jface.text.IRegion
import org.eclipse.jface.text.ITextOperationTarget
import org.eclipse.jface.text.source.ISourceViewer
import org.eclipse.jface.text.templates.DocumentTemplateContext
import org.eclipse.jface.text.templates.Template
import org.eclipse.jface.text.templates.TemplateContextType
import org.eclipse.jface.text.templates.TemplateProposal

import de.elvilin.kiv.resources.ResourceLookup
import de.elvilin.kiv.ui.Console

import kiv.expr.Ap
import kiv.expr.Expr
import kiv.expr.Funtype
import kiv.expr.Op
import kiv.expr.Type
import kiv.printer.prettyprint
import kiv.spec.Spec

case class HyperlinkFunctions(
	getHyperlinkRegion : IRegion,
	getHyperlinkText : String,
	getTypeLabel : String,
	getOp : Op,
	getSpec : Spec,
	getRecursiveType : Type,
	getRecursivePosition : Int
) extends IHyperlink {
	
    override def open(): Unit = {
      // -1 marks an operation without a recursive parameter, so nothing is generated.
      if (getRecursivePosition == -1) {
        return
      }
      val parameterTypeList = getOp.typ.typelist
      
      try {
      // Generation runs before the document is touched, so running out of variables leaves the
      // editor unchanged.
      val gen = generate(parameterTypeList)
      
      val sourceViewer = ResourceLookup.activeEditor.getAdapter(classOf[ITextOperationTarget]).asInstanceOf[ISourceViewer]
      
      val frda = new FindReplaceDocumentAdapter(ResourceLookup.document)
      // Searches forward from the start for the first case-sensitive whole word, without regex;
      // the found keyword is the region that is replaced.
      var region = frda.find(0, "axioms", true, false, true, false)
      // no axioms keyword: insert the axioms section before "end"
      var templateString : String = null
      if (region == null) {
        region = frda.find(0, "end", true, false, true, false)
        templateString = "axioms\n\n" + gen + "\nend"
      } else {
        // The replaced "axioms" keyword is written back at the head of the template, so the new
        // axioms follow it directly.
        templateString = "axioms\n\n" + gen
      }
      if (region == null) {
        Console.error.println("Can't insert generated axioms (keyword \"axioms\" missing")
        return
      }
      
      val template = new Template("", "", "", templateString, true)
      val contextType = new TemplateContextType("test")
      val ctx = new DocumentTemplateContext(contextType, sourceViewer.getDocument(), region.getOffset, region.getLength)
      val proposal = new TemplateProposal(template, ctx, region, null)
      proposal.apply(sourceViewer, 0, 0, 0)
      }
      catch {
      		case e : OutOfVariablesException => {
      			Console.error.println("Not enought variables of " + e.typ + " left")
      		}
      }
    }
    
    def getConst(t : Type) : List[Expr] = 
      // Only constants whose type equals t exactly are kept.
      getSpec.specgens.flatMap(_.genconstlist) collect {case op : Op if op.typ == t => op}
    
    def getRecConstructors(t : Type) : List[Expr] = {
    	val constructors = getSpec.specgens.flatMap(_.genfctlist) filter {_.isInstanceOf[Op]} map {_.asInstanceOf[Op]}
    	
        // Keeps function constructors whose result type is t, such as one taking an element and a
        // t and returning t.
        val nonconstConstructorsForT = constructors filter {op => op.typ.isInstanceOf[Funtype] && op.typ.typ == t}
        nonconstConstructorsForT
      }
    
    /**
     * Maps each type to its variables and a count of those already used; it must be filled by
     * initSpecVarList before getNextVar runs.
     */
    var specVarList : Map[Type, (List[Expr], Int)] = _
    def getNextVar(t : Type) : Expr = {
    	specVarList.get(t) match {
    	  // A type with no declared variables is treated the same as an exhausted one.
    	  case None => throw OutOfVariablesException.create("Not enought variables of " + t + " left", t)
    	  case Some((v, c)) => 
    	    if (c >= v.size)
    	    	throw OutOfVariablesException.create("Not enought variables of " + t + " left", t)
    	    else {
    	      specVarList = specVarList.updated(t, (v, c + 1))
    	      // Returns variables in declaration order, so within one axiom no variable repeats.
    	      v(c)
    	    }
    	}
    }
    def initSpecVarList: Unit = {
      specVarList = getSpec.specvars.groupBy(_.typ) map {case (k,v) => k -> (v, 0)}
    }
    
    def generate(parameterTypeList : List[Type]) : String =
    	generateBase(parameterTypeList) + generateRec(parameterTypeList)
    
	/**
	 * Never reset, so placeholder names stay distinct across all axioms and repeated opens.
	 */
	var todoCounter = 0
    
    def generateBase(parameterTypeList : List[Type]) : String = {
      var ret = new StringBuilder
      
      val const = getConst(parameterTypeList(getRecursivePosition))
         
      var i = 0
      for (c <- const) {
        // Resetting per axiom lets every axiom start again with the first variables of each type.
        initSpecVarList
        val s = new StringBuilder(getOp.opsym.name + "-base-" + i + ":\n")
        i += 1
        
        var j = 0
        var varlist : List[Expr] = List()
        for (p <- parameterTypeList) {
          if (j == getRecursivePosition) {
            // The constant stands in the recursive slot, and every other parameter gets a fresh
            // variable.
            varlist = c :: varlist
          } else {
            varlist = getNextVar(p) :: varlist
          }
          
          j += 1
        }
        // Prepending builds the list backwards, so it is reversed to match the parameter order.
        varlist = varlist.reverse
        
        val ap = Ap(getOp, varlist)
        s.append(prettyprint.xpp(ap))
        s.append(" = ${TODO" + todoCounter + "};\n\n")
        todoCounter += 1
        
        ret.append(s)
      }
      
      ret.toString
    }
    
    def generateRec(parameterTypeList : List[Type]) : String = {
      var ret = new StringBuilder
      
      val rec = getRecConstructors(parameterTypeList(getRecursivePosition))
      
      var i = 0
      for (c <- rec) {
        val s = new StringBuilder(getOp.opsym.name + "-rec-" + i + ":\n")
        i += 1
        initSpecVarList
        
        val typlist = c.typ.typelist
        var varlistMiddle : List[Expr] = List()
        for (t <- typlist) { 
           // The constructor's arguments take variables first, so the outer parameters draw from
           // what remains.
           varlistMiddle = getNextVar(t) :: varlistMiddle
        }
        varlistMiddle = varlistMiddle.reverse

        var varlistLeft : List[Expr] = List()
        var varlistRight : List[Expr] = List()
        
        var j = 0
        for (p <- parameterTypeList) {
          if (j < getRecursivePosition) {
            varlistLeft = getNextVar(p) :: varlistLeft
          } else if (j > getRecursivePosition) {
            varlistRight = getNextVar(p) :: varlistRight
          }
          
          j += 1
        }
        varlistLeft = varlistLeft.reverse
        varlistRight = varlistRight.reverse
        
        // For parameters (a, t, b) at position 1 and constructor c of arity 2, this prints f(a1,
        // c(x, y), b1).
        val ap = Ap(getOp,  varlistLeft ::: List(Ap(c, varlistMiddle)) ::: varlistRight)
        s.append(prettyprint.xpp(ap))
        s.append(" = ${TODO" + todoCounter + "};\n\n")
        todoCounter += 1
        
        ret.append(s)
      }
      
      ret.toString
    }
}
