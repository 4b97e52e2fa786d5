/*
 * Converts legacy specification files in each direct subfolder of a specs folder into UTF-8
 * copies. convertFiles pairs four source names with target names and text rewrites, and
 * convertToUtf8 reads each source, decodes it via KivFont, rewrites it and writes UTF-8.
 */
package de.elvilin.kiv.resources

import org.eclipse.core.resources._
import org.eclipse.core.runtime.IProgressMonitor
import de.elvilin.kiv.ui.Console
import java.io.ByteArrayInputStream
import kiv.converter.KivFont

object ProjectBuilder { 
  
  def convertToUtf8(directory: IFolder, nonUtf8Filename: String, utf8Filename: String, convertContent: String => String, delete: Boolean, monitor: IProgressMonitor) {
    val nonUtf8File = directory.getFile(nonUtf8Filename)
    val utf8File = directory.getFile(utf8Filename)
    
    // Nothing happens if the source is missing or the target exists, so reruns never overwrite
    // output.
    if (nonUtf8File.exists() && !utf8File.exists) {
      try {
	// read data from the file into a byte array
	val size = nonUtf8File.getLocation.toFile.length.asInstanceOf[Int]
	val buffer = Array.ofDim[Byte](size)
	val stream = nonUtf8File.getContents
	var pos = 0
	var n = 0
	// One read may return fewer bytes than asked, so reading repeats until the buffer is full.
	try while (pos < size) {
	  n = stream.read(buffer, pos, size - pos)
	  pos += n
	} finally stream.close()
	// convert file from non-utf8 to utf8
	val utf8Input = KivFont.convertToUnicode(buffer)
	val convertedUtf8Input = convertContent(utf8Input)
	utf8File.create(new ByteArrayInputStream(convertedUtf8Input.getBytes("UTF-8")), true, monitor)
	// The source is deleted only after the target was created.
	if (delete) nonUtf8File.delete(true, monitor)
      } catch {
	// Failures are reported and swallowed, so one bad file doesn't stop the rest.
	case e: Exception => Console.error.println("Error: Could not convert " + nonUtf8File.getFullPath + " to UTF-8")
      }
    }
  }

  def convertFiles(specsFolder : IFolder, delete: Boolean, monitor : IProgressMonitor) {
    def convertPPL(s: String) =
       // For example %"abc" becomes abc: drop two characters, then remove the last quote by
       // reversing.
       if (s.startsWith("%\""))
         // strip the leading %" and the last quotation mark
         s.substring(2).reverse.replaceFirst("\"","").reverse
       else s

    def convertModuleSpecific(s: String) =
      // replace "module specific" with "patterns"
      convertPPL(s).replaceFirst("module specific", "patterns")

    // conversion map
    val nonUtf8FilesMap =
      Map (
	"formulas" -> ("formulas.utf8", convertPPL _),
	"module-specific" -> ("patterns.utf8", convertModuleSpecific _),
	"sequents" -> ("sequents.utf8", convertPPL _),
	"specification" -> ("specification.utf8", convertPPL _))

    // process each directory
    specsFolder.members.foreach{ resource  => resource match {
      case folder:IFolder =>
	for ( (nonUtf8Filename, (utf8Filename, convertContent)) <- nonUtf8FilesMap) {
	  convertToUtf8(folder, nonUtf8Filename, utf8Filename, convertContent, delete, monitor)
	}
      case _ => ()
      }
    }
  }

}
