/*
 * Builds a file's outline of declarations grouped by section. Comments and bracketed text are
 * overwritten with spaces so offsets still match the source. The text is then cut at the words
 * axioms, functions, predicates, lemmas and variables. Within each section, semicolon-separated
 * entries are named by their text before the first colon, and the recursive rec collects them. The
 * finished map is stored in the file model when one exists.
 */
package de.elvilin.kiv.source

import org.eclipse.core.resources.IFile
import de.elvilin.kiv.ui.Console
import java.util.regex.Pattern
import de.elvilin.kiv.resources.ResourceProperties
import de.elvilin.kiv.resources.FileModel._

object OutlineParser extends SourceParser {
  // Replaces every match of the regex by as many spaces, so offsets are kept
  private def replaceBySpace(text : String, regex : String) = {
    val ret = new StringBuffer
    val matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text)
    var start = 0
    while(matcher.find) {
    	ret.append(text.substring(start, matcher.start))
    	val length = matcher.group.length
    	for(i <- 0 until length) ret.append(" ")
    	start = matcher.end
    }
    ret.append(text.substring(start, text.length))
    ret.toString
  }
  
	override def parse(text0 : String, file : IFile) : Unit = {
	    Console.debug.println("outline for", file.getName)
	    var text = text0
	    text = replaceBySpace(text, """\(:.*?:\)""")
	    // With DOTALL set, ".*" crosses line breaks, so everything from ";;; END" to the end of
	    // the text is blanked.
	    text = replaceBySpace(text, """;;; END.*""")
	    text = replaceBySpace(text, """;;.*?\n""")
	    
	    // Keeps the text with brackets intact, so names are later read in full from it at the same
	    // offsets.
	    val rawText = text
	    // blank out bracketed parts, innermost first, to a fixed nesting depth
	    for(i <- 0 until 4) {
	      text = replaceBySpace(text, """\([^()]*\)""")
	      text = replaceBySpace(text, """\[[^\[\]]*\]""")
	      text = replaceBySpace(text, """〈[^〈〉]*〉""")
	      text = replaceBySpace(text, """⦉[^⦉⦊]*⦊""")
	      text = replaceBySpace(text, """〚[^〚〛]*〛""")
	    }
	    
	    val regions = Array("axioms", "functions", "predicates", "lemmas", "variables")
	    var regex = "("
	      regions.foreach(regex += _ + "|")
	      regex = regex.substring(0, regex.length - 1) + ")"
	    val matcher = Pattern.compile(regex).matcher(text)
	    // One RegionString per section word; a word seen twice reuses the same key, so its range
	    // is overwritten and its entries collect under one key.
	    val regionMap = regions.map(r => r -> RegionString(r, 0, 0)).toMap
	      
	    var region : String = null
	    var lastEnd = 0
	    var outline : RegionMap = Map()
	    def rec : Unit = {
	      val found = matcher.find
	      if(region != null) {
	        val regionEnd = if(found) matcher.start else text.length
	        val regionText = text.substring(lastEnd, regionEnd)
	        
	        regionMap(region).setRange(lastEnd, regionEnd)
	        
	        var start = lastEnd
	        var lastItem : RegionString = null
	        for(rt <- regionText.split(";")) {
	          val rawName = rt.split(":", 2).apply(0)
	          val name = rawName.trim
	          // After this line start is the offset just past this entry's semicolon, the one that
	          // split removed.
	          start += rt.length + 1
	          // These entries add no name of their own; they only stretch the previous item's
	          // range over themselves.
	          if(name == "used for" || name == "comment") {
	        	 if(lastItem != null)
	        	   lastItem.setRange(lastItem.start, start)
	             return rec
	          }

	          if(name.contains("\n") || name.isEmpty || name.startsWith("end ")){
	        	  return rec
	          }
	          
	          val realName = rawText.substring(start - rt.length, start - rt.length + rawName.length - 1)
	          val ltrim = realName.replaceAll("""^[ \t\r\n]*""", "")
	          
	          lastItem = RegionString(realName.trim, start + realName.length - ltrim.length - rt.length, start)
	          
	          val regionStr = regionMap(region)
	          val oldRegions = outline.getOrElse(regionStr, Nil)
	          outline += regionStr -> (oldRegions :+ lastItem)
	        }
	      }
	      if(!found)
	        return
	      region = matcher.group(1)
	      lastEnd = matcher.end
	      rec
	    }
	    rec
	    
	    ResourceProperties.getFileModel(file) match {
	      case null =>
	      case f => f.setOutline(outline)
	    }
	}
}
