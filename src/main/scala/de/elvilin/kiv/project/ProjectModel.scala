/*
 * Keeps the specifications of a development graph, where specs passed to updateSpec override those
 * taken from the graph, together with maps from each unit to the units it uses and to the units
 * that use it. Lookups for sorts, operations, procedures and invariants start at one spec and walk
 * depth-first through the used units. At renamed, actualized, instantiated or reduced specs they
 * first map the symbol back to its original. Per-file queries turn an IFile into a spec name
 * through ResourceProperties. Assigning the devgraph rebuilds all maps, raises the full-build flag
 * and passes the model to notify, as updateSpec also does.
 */
package de.elvilin.kiv.project

import kiv.spec._
import kiv.util.{DefaultEdge, MultiGraph, primitive}
import kiv.util.ScalaExtensions._
import org.eclipse.core.resources._
import kiv.project._
import kiv.prog.{Annotationdeclaration, Anydeclaration, Fpl, Proc}
import kiv.module.Isexpr
import kiv.signature.Signature
import kiv.expr.{Op, Xov}
import kiv.expr.TyCo

import de.elvilin.kiv.resources.ResourceProperties
import de.elvilin.kiv.ui.Console
import kiv.signature.Currentsig
import de.elvilin.kiv.Observable

class ProjectModel extends Observable[ProjectModel]{
  /**
   * Starts false; set on each devgraph assignment and cleared by the first read through
   * needsFullBuild.
   */
  private var _needsFullBuild: Boolean = _
  private var _dvg: Option[Devgraph] = None
  /**
   * Specs taken from getokdevspecs of the last assigned devgraph, keyed by name.
   */
  private var _devgraph: Map[String, Spec] = Map()
  private var _current: Map[String, Spec] = Map()
  private var _specList: List[(String, Spec)] = Nil
  /**
   * Unit name to the names of the units it uses; each recursive lookup follows this map in list
   * order.
   */
  private var _subSpecs: Map[String, List[String]] = Map()
  /**
   * Unit name to the names of the units whose edges point at it in the devgraph, built from the
   * reversed multigraph.
   */
  private var _subSpecsReversed: Map[String, List[String]] = Map()
  var isOldProject: Option[Boolean] = None

  def specList: List[(String, Spec)] = _specList
  def devgraph: Map[String, Spec] = _devgraph
  def subSpecs: Map[String, List[String]] = _subSpecs
  def subSpecsReversed: Map[String, List[String]] = _subSpecsReversed
  def specNames: List[String] = specList.map(_._1)
  
  def devgraph_=(dvg: Devgraph) = {
    _dvg = Some(dvg)
    val newDevgraph = dvg.getokdevspecs.toMap
    val devgraphMultigraph = MultiGraph.fromDevgraph(dvg)
    val reversedMultigraph = new MultiGraph[MultiGraph.DevgraphNode, DefaultEdge[MultiGraph.DevgraphNode]]
    devgraphMultigraph.foreachNode(node => reversedMultigraph.add(node))
    // Each edge is re-added with source and target swapped, so following a node's outgoing edges
    // yields its users.
    devgraphMultigraph.foreachEdge(edge => reversedMultigraph.add(new DefaultEdge[MultiGraph.DevgraphNode](edge.target, edge.source)))
    // Must run before _devgraph is replaced, since it compares old and new graph entries: an
    // updated spec survives only if the graph's version of that name is unchanged.
    _current = _current.filter { case (name, _) => _devgraph.get(name) == newDevgraph.get(name) }
    _devgraph = newDevgraph
    _needsFullBuild = true
    // In ++ the right operand wins, so a current spec replaces the devgraph spec of the same name.
    _specList = (_devgraph ++ _current).toList
    
    _subSpecs = dvg.devunits.map(du => (du.unitname.name, du.unit_get_used_units)).toMap
    _subSpecsReversed = reversedMultigraph.getNodes.map(dn => (dn.unit.unitname.name, getTargetedDevgraphNodes(dn, reversedMultigraph))).toMap
    notify(this)
  }

  /**
   * Scans every edge of the graph for each node, returning the target unit names of edges that
   * leave the given node.
   */
  private def getTargetedDevgraphNodes(node: MultiGraph.DevgraphNode, graph: MultiGraph[MultiGraph.DevgraphNode, DefaultEdge[MultiGraph.DevgraphNode]]): List[String] = 
    graph.getEdges.filter(edge => edge.source == node).map(edge => edge.target.unit.unitname.name).toList
  
  def updateSpec(name: String, spec: Spec) = {
    _current = _current + (name -> spec)
    _specList = (_devgraph ++ _current).toList
    notify(this)
  }
  
  /**
   * A spec set by updateSpec takes precedence over the devgraph's.
   */
  def getSpec(name: String): Option[Spec] = {
    _current.get(name) match {
      case Some(spec) => Some(spec)
      case None => _devgraph.get(name)
    }
  }
  
  /**
   * Returns the sort and the name of the spec whose top signature declares it, or None if no spec
   * reached from specname declares it.
   */
  def getDefinition(specname: String, tyco: TyCo): Option[(TyCo, String)] = {
    
    def subSpecDefinition(tyco: TyCo): Option[(TyCo, String)] = {
      // The iterator is lazy, so the search stops at the first used unit, in list order, that
      // yields a result.
      _subSpecs.getOrElse(specname, Nil).iterator.map(getDefinition(_, tyco)).collectFirst({ case Some(res) => res })
    }
    
    getSpec(specname).map{spec => spec match {
      case _: ActualizedSpec3 | _: RenamedSpec3 =>
        // Maps a renamed sort back through the Sortren whose rensort equals it; the subspecs are
        // tried with the given sort first and then with this original.
        val origtyco = spec.morphism.symrenlist.filterType[Sortren].find(o => o.rensort == tyco.toType).map(ren => ren.sort).getOrElse(tyco)
        subSpecDefinition(tyco).orElse(subSpecDefinition(origtyco))
      case _: InstantiatedSpec3 =>
        // A Sortmap counts only when its maptypelist is exactly the one type; otherwise a Sortren
        // is tried, and failing both the sort is kept unchanged.
        val origtyco = (spec.mapping.symmaplist ++ spec.mapping.extsymmaplist).filterType[Sortmap].find(o => o.maptypelist == (tyco.toType :: Nil)).
          map(_.sort).getOrElse(spec.mapping.symrenlist.filterType[Sortren].find(o => o.rensort == tyco.toType).map(_.sort).getOrElse(tyco))
        return subSpecDefinition(origtyco)
      case _ =>
        val ownsig = spec.top_signature
        if (ownsig.sortlist.contains(tyco))
          Some(tyco, specname)
        else
          subSpecDefinition(tyco)
    }}.flatten
    
  }
  
  /**
   * Same search as for sorts, but a spec's own match checks both oplist and poplist, and renamed
   * or actualized specs look only for the original operation.
   */
  def getDefinition(specname: String, op: Op): Option[(Op, String)] = {
    
    def subSpecDefinition(op: Op): Option[(Op, String)] = {
      _subSpecs.getOrElse(specname, Nil).iterator.map(getDefinition(_, op)).collectFirst({ case Some(res) => res })
    }
    
    getSpec(specname).map{spec => spec match {
      case _: ActualizedSpec3 | _: RenamedSpec3 => 
        val origop = spec.morphism.symrenlist.filterType[Opren].find(o => o.renop == op).map(ren => ren.op).getOrElse(op)
        subSpecDefinition(origop)
      case _: InstantiatedSpec3 =>
        // The operation is matched against an Opmap whose mapexprorproclist is the single Isexpr
        // built from op.toInstOp.
        val origop = (spec.mapping.symmaplist ++ spec.mapping.extsymmaplist).filterType[Opmap].find(o => o.mapexprorproclist == (new Isexpr(op.toInstOp) :: Nil)).
          map(_.op).getOrElse(spec.mapping.symrenlist.filterType[Opren].find(o => o.renop == op).map(_.op).getOrElse(op))
        return subSpecDefinition(origop)
      case _ => 
        val ownsig = spec.top_signature
        if ((ownsig.oplist ++ ownsig.poplist).contains(op))
          Some(op, specname)
        else
          subSpecDefinition(op)
    }}.flatten
  }
  
  /**
   * Returns the declaration of proc and the spec containing it, undoing renamings, instantiations
   * and reductions before searching the used units.
   */
  def getDeclaration(specname: String, proc: Proc): Option[(Anydeclaration, String)] = {
    
    def subSpecDeclaration(proc: Proc): Option[(Anydeclaration, String)] = {
      _subSpecs.getOrElse(specname, Nil).iterator.map(getDeclaration(_, proc)).collectFirst({ case Some(res) => res })
    }
    
    val decls = getSpec(specname) match {
      case None => return None
      // Only these spec kinds search their own decllist; other kinds not matched below fall to the
      // empty list and go straight to the used units.
      case spec@(Some(_: BasicSpec3 | _: EnrichedSpec3 | _: GenSpec3 | _: ASMSpec3 | _: DataASMSpec4 | _: ComplexSpec3)) => 
        spec.get.decllist
      case Some(spec@(_: RenamedSpec3 | _: ActualizedSpec3)) =>
        val origproc = spec.morphism.symrenlist.filterType[Procren].find(_.renproc == proc).map(_.proc).getOrElse(proc)
        return subSpecDeclaration(origproc)
      case Some(spec: InstantiatedSpec3) =>
        val origproc = (spec.mapping.symmaplist ++ spec.mapping.extsymmaplist).filterType[Procmap].find(_.mapproc == proc).map(_.proc).getOrElse(spec.mapping.symrenlist.filterType[Procren].find(_.renproc == proc).map(_.proc).getOrElse(proc))
        return subSpecDeclaration(origproc)
      // The reduced procedure is mapped to the declaration with the same declname in the original
      // data ASM, and that procedure is looked up in the used units.
      case Some(spec: ReducedDataASMSpec3) =>
        /* Look up the original declaration of the reduced procedure by its name */
        val reduceddecl = spec.reduceddataasm.decllist.find(_.declproc == proc)
        if (reduceddecl.isDefined) {
          val origdecl = spec.reductionspec.dataasm.decllist.find(_.declname == reduceddecl.get.declname)
          return if (origdecl.isDefined) subSpecDeclaration(origdecl.get.declproc) else subSpecDeclaration(proc)
        } else
          return subSpecDeclaration(proc)
      case Some(_) => Nil;
    }
    decls.find(_.declproc == proc) match {
      // An annotation declaration does not count as the definition; the search continues in the
      // used units.
      case Some(_: Annotationdeclaration) => subSpecDeclaration(proc)
      case Some(procdecl) => Some(procdecl, specname)
      case None => subSpecDeclaration(proc)
    }
    
  }
  
  /**
   * Collects every spec, starting with specname and then its used units depth-first, whose data
   * ASM type has the invariant, and returns the first.
   */
  def getInvariantDefinition(specname: String, invName: String): Option[String] = {
    
    def isInvDefined(spec: Spec): Boolean = spec match {
      case spec: DataASMSpec4 => spec.dataasmtype.invariantExists(invName)
      case spec: ReducedDataASMSpec3 => spec.dataasmtype.invariantExists(invName)
      case _ => false
    }
    
    def getInvDefSpecNames(specname: String): List[String] = {
      getSpec(specname) match {
        case None => Nil
        case Some(spec) =>
        
          val invDefSubSpecs = _subSpecs.getOrElse(specname, Nil) flatMap (getInvDefSpecNames(_))
          
          (if (isInvDefined(spec)) List(specname) else Nil) ++ invDefSubSpecs
      }
    }
    
    val potentialSpecs = getInvDefSpecNames(specname)
    
    // distinct removes repeats from units reached along several paths. For example, if A uses B
    // and C and both use D, which defines the invariant, [D, D] becomes [D].
    potentialSpecs.distinct match {
      case Nil => None
      case spec :: Nil => Some(spec)
      case spec :: _ => Console.debug.println(s"Could not identify definition specification for invariant $invName, possible specifications are $potentialSpecs"); Some(spec)
    }
  }
  
  /**
   * Reading clears the flag, so only the first caller after a devgraph assignment sees true.
   */
  def needsFullBuild: Boolean = {
    val res = _needsFullBuild
    _needsFullBuild = false
    return res
  }

  /**
   * Maps each procedure's full name, plus alias names, to the procedure. For a DataASMSpec4 named
   * Buf, Buf_put is also entered as put. Aliases come after full names, so on a clash toMap keeps
   * the alias.
   */
  def getProcMap(file : IFile) : Map[String, Proc] = {
    val spec = getSpec(file)
    val signature = signatureAfter(file)
    val fullNames = signature.proclist.map (proc => (proc.procsym.name, proc))
    val aliases = spec match {
      case Some(asm:DataASMSpec4) =>
        val prefix = asm.name.name + "_"
        val len = prefix.length
        signature.proclist filter (_.procsym.name.startsWith (prefix)) map (proc => (proc.procsym.name.substring (len), proc))
      case Some(_:ActualizedSpec3 | _:RenamedSpec3) =>
        // Renamed and actualized specs add the original procedures of their Procren entries under
        // their own names.
        getOriginalProcsFromRenamings(spec.get.morphism.symrenlist) map (p => (p.procsym.name, p))
      case Some(_:InstantiatedSpec3) =>
        getOriginalProcsFromRenamings(spec.get.mapping.symrenlist) map (p => (p.procsym.name, p))
      case _ =>
        Nil
    }
    (fullNames ++ aliases).toMap
  }
  
  def getSpecVars(file : IFile) : List[Xov] = {
    getSpec(file) match {
       case Some(spec) =>
          // The variables of all top-level procedure declarations are combined with
          // primitive.detunionmap and appended to the spec's own variables.
          val topdeclsvars = primitive.detunionmap ((decl: Anydeclaration) => decl.declprocdecl.allvars, spec.top_decls)
          spec.specvars ++ topdeclsvars
       case None => Nil
    }
  }
  
  private def getOriginalProcsFromRenamings(rens : List[Symren]): List[Proc] = {
    val procrens = rens.filterType[Procren]
    val origprocs = procrens.map(_.proc)
    // Keeps only the original-side entries that are Proc instances.
    origprocs.filterType[Proc]
  }
  
  def findProc(file : IFile, name: String) : Option[Proc] = {
    // Builds the full procedure map on each call.
    getProcMap(file).get(name)
  }
  
  /**
   * Get signature before this file: empty if the file is a specification,
   * otherwise the signature of the file's specification.
   */
  def signatureBefore(file : IFile) : Currentsig = signature(if(ResourceProperties.toResourceProperties(file).isSpecification) None else getSpec(file))
  /**Get signature after this file, i.e. the signature of the file's specification.*/
  def signatureAfter(file : IFile) : Currentsig = signature(getSpec(file))
  /**
   * Without a spec this uses the empty signature; either way it is converted with
   * toCurrentsigWithKeep.
   */
  private def signature(spec : Option[Spec]): Currentsig = {
    val sig = spec match {
      case None => Signature.empty_signature
      case Some(spec) => spec.specsignature
    }
    sig.toCurrentsigWithKeep
  }
  
  def getSpec(file : IFile): Option[Spec] = getSpec(ResourceProperties.toResourceProperties(file).specName)
  
  def getReducedDeclaration(file : IFile, proc : Proc): Option[(Anydeclaration, Fpl)] = {
    getDeclaration(ResourceProperties.toResourceProperties(file).specName, proc) match {
      case Some((decl, subspec)) =>
        val fpl = decl.declprocdecl.fpl
        /* Remove the global state variables of a DataASMSpec4 from the parameters, if the
         * declaration is in this specification or in a DataASMSpec4 subspecification. */
        getSpec(file) match {
          // Applies only to a specification file of a DataASMSpec4 whose declaration lies in that
          // spec or in a directly used unit that is itself a DataASMSpec4. getSpec(subspec) is
          // defined here because getDeclaration found subspec through getSpec.
          case Some(spec: DataASMSpec4) if(ResourceProperties.toResourceProperties(file).isSpecification &&
              (subspec == ResourceProperties.toResourceProperties(file).specName ||
                  (_subSpecs.contains(ResourceProperties.toResourceProperties(file).specName) && _subSpecs(ResourceProperties.toResourceProperties(file).specName).contains(subspec)
                      && getSpec(subspec).get.isInstanceOf[DataASMSpec4]))) =>
            val state = spec.globalFullState
            // diff removes each state variable once from each list; for example, value params [x,
            // s] with state [s] become [x].
            Some((decl, new Fpl(fpl.fvalueparams diff state, fpl.fvarparams diff state, fpl.foutparams diff state)))
          case _ => Some((decl, fpl)) 
        }
      case None => None
    }
  }
  
  /**
   * Matches by plain prefix or, for a data ASM spec file, by the ASM-prefixed form; with ASM Buf
   * and name pu, both put and Buf_push match.
   */
  def getProcCompletions(file : IFile, name : String): List[Proc] = {
    val asmname = getASMName(file)
    signatureAfter(file).proclist.filterType[Proc].filter(proc =>
        proc.procsym.name.startsWith(name) || (asmname != None && proc.procsym.name.startsWith(asmname.get.name+"_"+name)))
  }
  
  def getASMName(file : IFile) : Option[Symbol] = {
    if(!ResourceProperties.toResourceProperties(file).isSpecification) None
    else getSpec(file) match {
      case Some(dasm:DataASMSpec4) => Some(dasm.name)
      case _ => None
    }
  }
  
  /**
   * None until a devgraph is assigned; otherwise the libname of the first library devspec with
   * that specname.
   */
  def getSpecLibrary(specname : String) : Option[String] = {
    if(_dvg == None) None
    else
      _dvg.get.devspeclist.find(devspec => devspec.libp && devspec.specname == specname) map (_.libname)
  }
  
}
