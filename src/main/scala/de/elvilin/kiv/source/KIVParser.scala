package de.elvilin.kiv.source

import kiv.basic.KIVError
import kiv.parser.{Location, Parse, WithLocation}
import kiv.spec.Spec
import de.elvilin.kiv.resources.Marker
import org.eclipse.core.resources.{IResource, IFile}
import de.elvilin.kiv.ui.Console
import de.elvilin.kiv.resources.ResourceProperties._

/**Can parse KIV sources (.utf8) and update the UI-Model (outline) and mark errors.
 * Updates the project model whenever a specification is parsed.
 * Uses the fileModel of the ResourceProperties of the parsed File, and the projectModel of the
 * ResourceProperties of the project of the parsed file
 * @see ResourceProperties.fileModel
 * */
object KIVParser extends SourceParser with WithSignature
{
  override def context = "parser"
  
  /**Parses a string (.utf8) and updates the UI-Model
   * @param text The source text to parse
   * @param file The file belonging to the given source text. Used to access the signature and update markers/errors
   * */
  override     def parse(text : String, file : IFile, wait : Boolean): Unit = try {
    parseText(text, file, wait)
  } catch {
    // Only KIVError becomes an error marker; any other exception is written to the debug console
    // and leaves the file unmarked.
    case e : KIVError => parseError(e, file)
    case e : Exception => {
      Console.debug.println("unknown exception during parsing: ")
      Console.debug.print(e)
    }
  }
  private def parseText(text : String, file : IFile, wait: Boolean) {
    val fileName  = file.getName
    val isSpecification = fileName == "specification.utf8"
    val project      = file.getProject
    val projectModel = project.projectModel
    val fileModel    = file.fileModel
    val specName     = file.specName
	withSignatureFor(file, currentsignature => {
	    Console.debug.println("parsing", specName + "/" + fileName)
	    // Clears the previous run's error markers before parsing, so a failed parse leaves only
	    // the marker that parseError adds for the new error.
	    Marker.deleteMarkers(file, Marker.ERROR_MARKER_ID)
	    
		val parsed = Parse.parse[Any]("a file", text, currentsignature, projectModel.specList)
		parsed match {
        	// Only a Spec result updates the project model; the file model below is updated with
        	// whatever was parsed.
        	case parsedSpec : Spec =>
        		Console.debug.println("updating "+specName+" model")
				projectModel.updateSpec(specName, parsedSpec)
			case _ =>
		}
	    fileModel.update(parsed)
	})
  }

  private def parseError(error : KIVError, file : IResource) {
    // errors without a location are marked at the start of the file
    val location = error match {
      // A WithLocation error whose location is null also takes the fallback location.
      case located : WithLocation if located.location != null => located.location
      case _ => new Location(1, 0, 0, 0)
    }

    val errormsg = error.typeOfError + ": " + error.errorstringlist.mkString("\n")
    // The marker spans location.position up to position plus length, e.g. position 12 and length 5
    // give 12 to 17.
    Marker.createErrorMarker(file, errormsg, errormsg, location.line, location.position, location.position + location.length)
  }

  private def getErrorMessage(msg : String, e : KIVError) = msg match {
    case "" =>
      val errormsg = e.errorstringlist.mkString("\n")
      Console.debug.println("No message for error marker\n"+
                            e.errorstringlist.mkString("  ", "\n  ", "\n")+"with Stacktrace:")
      Console.debug.println(getStacktraceString(e))
      errormsg
    case s => s
  }

  private def getStacktraceString(e : Throwable) : String = e.getStackTrace.mkString("  ", "\n  ", "") +
    (if (e.getCause != null) "\nCaused by: " + e.getCause.toString + "\n" + getStacktraceString(e.getCause)
    else "")
}
