/*
 * Defines the plugin's preference keys, typed accessors over the plugin's preference store, and an
 * initializer that registers the default values. The companion object reads and writes through
 * getDefault.getPreferenceStore, and the class's initializeDefaultPreferences registers the values
 * those reads return until a user stores another value. Project locations are kept as one string
 * joined with the platform path separator. The KIV home preference holds either a literal path or
 * one of two placeholders, which kivHome resolves on each call. GlobalOptions only sees a changed
 * home once updateKivHome runs.
 */
package de.elvilin.kiv

import java.io.File
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer
import de.elvilin.kiv.KIVPlugin._
import de.elvilin.kiv.resources.ResourceLookup
import scala.Array.canBuildFrom
import kiv.util.GlobalOptions
import kiv.util.Stringfuns

object Settings {
  /**
   * Boolean console keys; the initializer sets their defaults to true for out, false for debug and
   * true for error.
   */
  val CONSOLE_OUT= "de.elvilin.kiv.preferences.out"
  val CONSOLE_DEBUG= "de.elvilin.kiv.preferences.debug"
  val CONSOLE_ERROR= "de.elvilin.kiv.preferences.error"
  
  val KIVHOME= "de.elvilin.kiv.preferences.kivhome"
  val FORK= "de.elvilin.kiv.preferences.fork"
  val EXPERT= "de.elvilin.kiv.preferences.expert"
  val STACKSIZE= "de.elvilin.kiv.preferences.stacksize"
  val HEAPSIZE= "de.elvilin.kiv.preferences.heapsize"
  val PERMGENSIZE= "de.elvilin.kiv.preferences.permgensize"
  val INTERNAL_EDITOR= "de.elvilin.kiv.preferences.internaleditor"
  
  val PROJECT_LOCATIONS= "de.elvilin.kiv.preferences.projectlocations"
  val PROJECT_RECENT= "de.elvilin.kiv.preferences.projectrecent"
  
  val HIGHLIGHT_VARIABLES= "de.elvilin.kiv.preferences.highlightvariables"
  val MARK_UNDECLARED_VARIABLES= "de.elvilin.kiv.preferences.markundeclaredvariables"
  
  /**
   * Each suffix is appended to a token's key prefix from TOKEN_NAME_MAP to build one style key,
   * and each suffix has a paired _STRING text.
   */
  val SYNTAX_BOLD= ".bold"
  val SYNTAX_BOLD_STRING= "Bold"
  val SYNTAX_ITALIC= ".italic"
  val SYNTAX_ITALIC_STRING= "Italic"
  val SYNTAX_STRIKETHROUGH= ".strikethrough"
  val SYNTAX_STRIKETHROUGH_STRING= "Strikethrough"
  val SYNTAX_UNDERLINED= ".underlined"
  val SYNTAX_UNDERLINED_STRING= "Underlined"
  val SYNTAX_COLOR= ".color"
  val SYNTAX_COLOR_STRING= "Color:"
  /**
   * Token names are the lookup keys of TOKEN_NAME_MAP; the initializer calls .get on every one it
   * styles.
   */
  val KEYWORD= "keyword"
  val PROGRAM_CONSTRUCT= "program construct"
  val PROCEDURE= "procedure"
  val SORT= "sort"
  val VARIABLE= "variable"
  val UNDECLARED_VARIABLE= "undeclared variable"
  val META_VARIABLE= "meta variable"
  val OP= "op"
  val OPERATOR= "operator"
  val COMMENT= "comment"
  val STRING= "string"
  val NUMBER= "number"
  val THEOREM= "theorem"
  val FORMULA= "formula"
  val SPECIFICATION= "specification"
  val ANNOTATION= "annotation"
  val LABEL= "label"
  val NAME= "name"
  /**
   * Maps each token name to its preference-key prefix. The prefixes are stored keys as they stand,
   * so editing one leaves values saved under the old key unread.
   */
  val TOKEN_NAME_MAP= Map(
      (KEYWORD, "de.elvilin.kiv.preferences.syntaxcoloring.keyword"),
      (PROGRAM_CONSTRUCT, "de.elvilin.kiv.preferences.syntaxcoloring.program_construct"),
      (PROCEDURE, "de.elvilin.kiv.preferences.syntaxcoloring.procedure"),
      (SORT, "de.elvilin.kiv.preferences.syntaxcoloring.sort"),
      (VARIABLE, "de.elvilin.kiv.preferences.syntaxcoloring.variable"),
      (UNDECLARED_VARIABLE, "de.elvilin.kiv.preferences.syntaxcoloring.undeclared_variable"),
      (META_VARIABLE, "de.elvilin.kiv.preferences.syntaxcoloring.meta_variable"),
      (OP, "de.elvilin.kiv.preferences.syntaxcoloring.op"),
      (OPERATOR, "de.elvilin.kiv.preferences.syntaxcoloring.bold_op"),
      (COMMENT, "de.elvilin.kiv.preferences.syntaxcoloring.comment"),
      (STRING, "de.elvilin.kiv.preferences.syntaxcoloring.string"),
      (NUMBER, "de.elvilin.kiv.preferences.syntaxcoloring.number"),
      (THEOREM, "de.elvilin.kiv.preferences.syntaxcoloring.theorem"),
      (FORMULA, "de.elvilin.kiv.preferences.syntaxcoloring.formula"),
      (SPECIFICATION, "de.elvilin.kiv.preferences.syntaxcoloring.specification"),
      (ANNOTATION, "de.elvilin.kiv.preferences.syntaxcoloring.annotation"),
      (LABEL, "de.elvilin.kiv.preferneces.syntaxcoloring.label"),
      (NAME, "de.elvilin.kiv.preferneces.syntaxcoloring.name")
      )
  
  /**
   * Both helpers act on the store of the plugin's default instance; a key that was never set reads
   * back as its registered default.
   */
  private def getStringPreference(pref : String) = (getDefault.getPreferenceStore getString pref)
  private def setStringPreference(pref : String, value : String) = (getDefault.getPreferenceStore setValue (pref, value))
  
  /**
   * Placeholder values for KIVHOME: KIVHOME_ENVIRON means "read the KIVHOME environment variable",
   * and KIVHOME_DEFAULT means "use the library plugin's path".
   */
  val KIVHOME_ENVIRON= "$KIVHOME"
  val KIVHOME_DEFAULT= "$PLUGIN_LIBRARY"
  val STACKSIZE_DEFAULT= "16m"
  val HEAPSIZE_DEFAULT= "256m"
  
  /**
   * Alternating open/close characters: even indices open, and the next odd index closes the same
   * pair.
   */
  val EDITOR_BRACKET_MATCH_PAIRS= Array('{', '}', '(', ')', '[', ']', '⟨', '⟩', '⦉', '⦊')
  val EDITOR_MATCHING_BRACKETS= "de.elvilin.kiv.settings.editor.matchingBrackets"
  val EDITOR_MATCHING_BRACKETS_COLOR= "de.elvilin.kiv.settings.editor.matchingBracketsColor"
  /**
   * Default color as comma-separated red, green and blue components.
   */
  val EDITOR_MATCHING_BRACKETS_COLOR_VALUE= "128,0,128"
  
  // Resolves the placeholder values: the library plugin's path, or the KIVHOME environment variable
  def kivHome : String = {
    // Example: "$PLUGIN_LIBRARY" yields the plugin path, but if the lookup throws, control falls
    // through to the environment variable. "$KIVHOME" goes straight to the variable, and any other
    // stored text, even empty, is returned unchanged.
    val value= getStringPreference(KIVHOME)
    if(value == KIVHOME_DEFAULT)
      try {
        return ResourceLookup.pluginPath(KIVSystem.LIBRARY_PLUGIN_ID).toOSString
      } catch {
        case _ : Exception =>
      }
    if (value != KIVHOME_ENVIRON && value != KIVHOME_DEFAULT)
      return value
    
    // An unset variable gives "", so callers must handle an empty home.
    val kivHome= System.getenv("KIVHOME")
    if(kivHome != null)
      kivHome
    else
      ""
  }
  def updateKivHome() {
    // Trims the resolved home with string_right_trim on "/" before appending "/projects", so the
    // projects directory always ends in "/projects".
    GlobalOptions.set_kiv_projects_directory(Stringfuns.string_right_trim("/", Settings.kivHome) + "/projects")
  }
  /**
   * Boolean flags; the initializer sets FORK, HIGHLIGHT_VARIABLES and MARK_UNDECLARED_VARIABLES to
   * true and EXPERT to false.
   */
  def isForkRequired= getDefault.getPreferenceStore getBoolean FORK
  def isExpertMode= getDefault.getPreferenceStore getBoolean EXPERT
  def doHighlightVariables()= getDefault.getPreferenceStore getBoolean HIGHLIGHT_VARIABLES
  def doMarkUndeclaredVariables= getDefault.getPreferenceStore getBoolean MARK_UNDECLARED_VARIABLES
  
  /**
   * Returned as raw strings such as "16m" or "256m"; no format check happens here.
   */
  def stacksize= getStringPreference(STACKSIZE)
  def heapsize= getStringPreference(HEAPSIZE)
  
  /**
   * Exact string match against the split entries, with no trimming of the argument.
   */
  def hasProjectLocation(path : String) = projectLocations.contains(path)
  def projectLocations : Array[String] = {
    val paths= getStringPreference(PROJECT_LOCATIONS)
    // Guards the empty case because splitting "" would give one empty entry instead of none.
    if (paths isEmpty)
      Array()
    else
      paths.split(File.pathSeparator)
  }
  /**
   * Overwrites the whole list. An entry containing File.pathSeparator would come back as two
   * entries on the next read.
   */
  def projectLocations_=(locations : Array[String]) {
    val paths= locations.mkString(File.pathSeparator)
    setStringPreference(PROJECT_LOCATIONS, paths)
  }
  /**
   * Blank input is ignored, and a path already present is not added twice. New paths are
   * prepended, so the list runs newest first: adding "b" to ["a"] stores "b" + separator + "a".
   */
  def addProjectLocation(path0 : String) {
    val path= path0.trim
    if (!path.isEmpty) {
      val locations= projectLocations
      if (!(locations contains path))
        projectLocations_=((Array(path) ++ locations))
    }
  }
  /**
   * Drops every entry equal to the trimmed path and rewrites the store even when nothing matched.
   */
  def removeProjectLocation(path0 : String) {
    val path= path0.trim
    if (!path.isEmpty) {
      val locations= projectLocations
      projectLocations_=(locations.filter(x => x != path))
    }
  }
  /**
   * Holds a single path that each call replaces; it is separate from the location list and is not
   * checked against it.
   */
  def touchProjectLocation(path: String) = setStringPreference(PROJECT_RECENT, path)
  def recentProjectLocation : String = getStringPreference(PROJECT_RECENT)
  
}
class Settings extends AbstractPreferenceInitializer {
  /**
   * setDefault only registers fallback values; values a user has stored are left untouched.
   */
  def initializeDefaultPreferences() = {
    val preferences= KIVPlugin.getDefault.getPreferenceStore
    
    preferences setDefault (Settings CONSOLE_OUT, true)
    preferences setDefault (Settings CONSOLE_DEBUG, false)
    preferences setDefault (Settings CONSOLE_ERROR, true)
    
    // The placeholder is chosen from the environment at initialization time, but kivHome resolves
    // it anew on each call. If the variable disappears later, "$KIVHOME" resolves to "".
    val kivHomeEnv= System.getenv("KIVHOME")
    preferences setDefault (Settings.KIVHOME, if(kivHomeEnv == null) Settings.KIVHOME_DEFAULT else Settings.KIVHOME_ENVIRON)
    preferences setDefault (Settings.STACKSIZE, Settings.STACKSIZE_DEFAULT)
    preferences setDefault (Settings.HEAPSIZE, Settings.HEAPSIZE_DEFAULT)
    preferences setDefault (Settings.FORK, true)
    preferences setDefault (Settings.EXPERT, false)
    // Each key is the token's prefix plus a style suffix, e.g.
    // "de.elvilin.kiv.preferences.syntaxcoloring.keyword.color". ".get" throws if the token is
    // missing from TOKEN_NAME_MAP.
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.KEYWORD).get + Settings.SYNTAX_COLOR, "127, 0, 85")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.PROGRAM_CONSTRUCT).get + Settings.SYNTAX_COLOR, "0, 0, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.PROCEDURE).get + Settings.SYNTAX_COLOR, "0, 0, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.SORT).get + Settings.SYNTAX_COLOR, "192, 0, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.VARIABLE).get + Settings.SYNTAX_COLOR, "0, 0, 192")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.UNDECLARED_VARIABLE).get + Settings.SYNTAX_COLOR, "192, 0, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.META_VARIABLE).get + Settings.SYNTAX_COLOR, "184, 124, 204")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.OP).get + Settings.SYNTAX_COLOR, "0, 0, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.OPERATOR).get + Settings.SYNTAX_COLOR, "0, 0, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.COMMENT).get + Settings.SYNTAX_COLOR, "0, 128, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.STRING).get + Settings.SYNTAX_COLOR, "255, 0, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.NUMBER).get + Settings.SYNTAX_COLOR, "0, 0, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.THEOREM).get + Settings.SYNTAX_COLOR, "0, 0, 100")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.FORMULA).get + Settings.SYNTAX_COLOR, "206, 93, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.SPECIFICATION).get + Settings.SYNTAX_COLOR, "0, 0, 192")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.ANNOTATION).get + Settings.SYNTAX_COLOR, "170, 170, 170")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.LABEL).get + Settings.SYNTAX_COLOR, "206, 93, 0")
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.NAME).get + Settings.SYNTAX_COLOR, "206, 93, 0")
    // Bold is on only for the tokens listed here; every other token's bold key reads false.
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.KEYWORD).get + Settings.SYNTAX_BOLD, true)
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.PROGRAM_CONSTRUCT).get + Settings.SYNTAX_BOLD, true)
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.PROCEDURE).get + Settings.SYNTAX_BOLD, true)
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.OPERATOR).get + Settings.SYNTAX_BOLD, true)
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.THEOREM).get + Settings.SYNTAX_BOLD, true)
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.SPECIFICATION).get + Settings.SYNTAX_BOLD, true)
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.ANNOTATION).get + Settings.SYNTAX_BOLD, true)
    // Theorem alone is underlined, which adds to its bold and color defaults.
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.THEOREM).get + Settings.SYNTAX_UNDERLINED, true)
    // Italic defaults for formula, undeclared variable, meta variable and name.
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.FORMULA).get + Settings.SYNTAX_ITALIC, true)
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.UNDECLARED_VARIABLE).get + Settings.SYNTAX_ITALIC, true)
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.META_VARIABLE).get + Settings.SYNTAX_ITALIC, true)
    preferences setDefault (Settings.TOKEN_NAME_MAP.get(Settings.NAME).get + Settings.SYNTAX_ITALIC, true)
    preferences setDefault (Settings.HIGHLIGHT_VARIABLES, true)
    preferences setDefault (Settings.MARK_UNDECLARED_VARIABLES, true)
  }
  /**
   * Copies the three channels into a new RGB value; the Color itself is neither kept nor disposed.
   */
  def ColorToRGB(color : org.eclipse.swt.graphics.Color) = new org.eclipse.swt.graphics.RGB(color.getRed, color.getGreen, color.getBlue)
}
