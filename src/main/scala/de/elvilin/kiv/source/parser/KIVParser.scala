package de.elvilin.kiv.source.parser

import de.elvilin.kiv.ui.Console
import de.elvilin.kiv.source.analyzers.Analyzer

import de.elvilin.kiv.resources._
import de.elvilin.kiv.resources.ResourceProperties._

import kiv.parser._
import kiv.util.Parsererror
import kiv.util.Typeerror
import kiv.util.Signatureerror
import kiv.util.KIVError
import kiv.parser.Parse
import kiv.expr.Xov
import org.eclipse.core.resources.{IResource, IFile}

/** Parse KIV source code.
 *  Special IDE wrapper for the parsing process implemented in [[kiv.parser.Parse]].
 */
object KIVParser {
  /**
   * These wrappers give each list its own runtime class, since erased generics could not tell
   * List[PreTheorem] from List[PrePattern] in the match in parseText.
   */
  private case class TheoremsWrapper(theorems: List[PreTheorem])
  private case class PatternsWrapper(patterns: List[PrePattern])

  /** Parse a [[org.eclipse.core.resources.IFile]].
   *
   *  Exceptions: Since we want the parser to generate error messages inside the editor (and
   *  not in a pop-up dialog), we catch all KIV errors. All errors are subclasses of KIVError.
   *
   *  There are four types of files that KIVParser can parse: specifications, sequents,
   *  patterns and formulas.
   */
  def parse(text: String, file: IFile) = {
    try {
      // Both marker kinds are cleared before parsing, so a successful parse leaves only the new
      // warnings.
      Marker.deleteMarkers(file, Marker.ERROR_MARKER_ID)
      Marker.deleteMarkers(file, Marker.WARNING_MARKER_ID)
      parseText(text, file)
    }
    catch {
        case e: KIVError => parseError(e, file)
        case t: Throwable => {
          val errormsg = "Unexpected exception during parsing of " + file.specName + "/" + file.getName + ":"
          Console.debug println "\n" + errormsg
          Console.debug print t
          Console.debug.println()
          val markermsg = errormsg + "\n" + t.getMessage()
          Marker.createErrorMarker(file, markermsg, markermsg, 0, 0, 0)
        }
    }
  }

  private def parseText(text: String, file: IFile) = {
    val fileName = file.getName()
    val projectModel = file.getProject().projectModel
    val fileModel = file.fileModel
    val specName = file.specName
    val signatureBefore = projectModel.signatureBefore(file)

    Console.debug println ("Parsing", specName + "/" + fileName + ".")

    // Each branch yields a different type. The unknown-type branch yields the marker call's
    // result, which later falls to case _ and gets no analyzer.
    val parsed = if (file.isSpecification) {
      val (prespec, tospec) = Parse.parse_prespec(text, projectModel.specList)
      // The spec is built and stored in the project model before the analyzer checks it, and
      // before the file model receives it.
      val spec = tospec(specName)
      Console.debug println ("Updating " + specName + " model.")
      projectModel.updateSpec(specName, spec)
      val warningList = Analyzer.checkSpecification(spec, prespec)
      warningList foreach (w =>
          Marker.createWarningMarker(file, w.text, w.text, w.location.line, w.location.position, w.location.position + w.location.length))
      fileModel update spec
      prespec
    } else if (file.isSequents) {
      val theorems = Parse.parse_pretheoremlist(text, signatureBefore, projectModel.specList)
      val warningList = Analyzer.checkSequents(theorems)
      (warningList foreach (w =>
          Marker.createWarningMarker(file, w.text, w.text, w.location.line, w.location.position, w.location.position + w.location.length)))
      TheoremsWrapper(theorems)
    } else if (file.isPatterns) {
      val patterns = Parse.parse_prepatterns(text, signatureBefore)
      PatternsWrapper(patterns)
    } else if (file.isFormulas) {
      val formulaThms = Parse.parse_preformulas(text, signatureBefore, projectModel.specList)
      TheoremsWrapper(formulaThms)
    } else {
      val errormsg = "Unknown file type: " + fileName + "."
      Marker.createErrorMarker(file, errormsg, errormsg, 0, 0, 0)
    }

    val procMap = projectModel.getProcMap(file)
    val specvars = projectModel.getSpecVars(file)
    val flexibleSpecvars = specvars.filter(_.flexiblep)
    // For each flexible spec variable, a copy is added with its name lower-cased, the same type
    // and false as the third argument. For example, flexible X adds x.
    val additionalSpecvars = flexibleSpecvars map (fxov => Xov(Symbol(fxov.xovsym.name.toLowerCase()), fxov.typ, false))

    val specAnalyzer = parsed match {
      case s: PreSpec =>  Some(new PreSpecificationAnalyzer(s, procMap, specvars ++ additionalSpecvars))
      case t: TheoremsWrapper =>  Some(new SequentsAnalyzer(t.theorems, procMap, specvars ++ additionalSpecvars))
      case p: PatternsWrapper =>  Some(new PatternsAnalyzer(p.patterns, procMap, specvars ++ additionalSpecvars))
      case _ => None
    }

    // update model
    specAnalyzer foreach (fileModel.updateSpecAnalyzer(_))
    // Theorem lists are unwrapped before storing, while patterns stay wrapped. For specifications,
    // this second update stores the prespec after the spec stored above.
    fileModel update (parsed match { case TheoremsWrapper(t) => t; case x => x })
    parsed
  }

  private def parseError(error: KIVError, file: IResource) = {
    error match {
      // Parse and signature errors get no per-location markers here. They are reported only by the
      // summary marker at the end.
      case _: Parsererror | _: Signatureerror => ()
      // Each type error that has a location becomes its own marker.
      case t: Typeerror => t.errors.filter(_._2.nonEmpty).foreach(elem => {
        val loc = elem._2.getOrElse(Location(0, 0, 0, 0))
        Marker.createErrorMarker(file, elem._1, elem._1, loc.line, loc.position, loc.position + loc.length)
      })
      case _ =>
         Console.debug println "Unexpected error during parsing with stacktrace:"
         Console.debug print error
    }
    val msg = error match {
      case t: Typeerror => {
        // Only type errors without a location go into the summary. If every error had a location,
        // msg stays empty and no summary marker is created.
        val res = t.errors.filter(_._2.isEmpty).map(_._1).mkString("\n").trim()
        if (res.length > 0) res + " (" + error.typeOfError + ")" else res
      }
      case _ => error.errorstringlist.mkString("\n").trim() + " (" + error.typeOfError + ")"
    }
    val loc = error match {
      case e: SourceLocation => e.location.getOrElse(Location(0, 0, 0, 0))
      case _ => Location(0, 0, 0, 0)
    }
    if (msg != "")
      Marker.createErrorMarker(file, msg, msg, loc.line, loc.position, loc.position + loc.length)
  }
}
