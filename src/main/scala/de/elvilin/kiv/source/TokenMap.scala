/*
 * Builds JFace scanner tokens whose data is a text attribute, meaning a colour plus bold, italic,
 * strikethrough and underline flags, read from the plugin's preference store. It also builds a
 * table from parser terminal numbers to those tokens. Each token is created once, on first access
 * of the object, using preference keys found through Settings.TOKEN_NAME_MAP. get looks a terminal
 * up in the table and falls back to DEFAULT. readSyntaxhighlightFromPreferenceStore re-reads
 * preferences into eight of the existing token objects, so holders of those tokens see new
 * attributes without the table being rebuilt.
 */
package de.elvilin.kiv.source

import org.eclipse.jface.text.rules.IToken
import org.eclipse.jface.text.rules.Token
import kiv.parser._
import _root_.de.elvilin.kiv.Settings
import de.elvilin.kiv.KIVPlugin
import org.eclipse.swt.SWT
import org.eclipse.jface.text.TextAttribute
/**
 * This class maps the tokens from the parser to the colors and styles stored in the preference store
 * under the keys given in {@Settings}
 */
object TokenMap {
	
	/**
	 * n must lie in 0 until Terminals.NAMES.length, or the array access throws. An empty slot
	 * yields DEFAULT, so an unmapped terminal gets a token with no colour or style.
	 */
	def get(n : Int) : IToken = {
	  val res = tokens(n)
	  if(res == null) DEFAULT else res
	}
	
	 // The key prefix comes from Settings.TOKEN_NAME_MAP.get(tokenid).get, which throws
	 // NoSuchElementException when tokenid has no entry. That prefix is joined with one suffix per
	 // style flag and one for the colour.
	 private def readTextAttributeFromPreferenceStore(tokenid: String): org.eclipse.jface.text.TextAttribute ={
    	val preferences = KIVPlugin.getDefault().getPreferenceStore();
    	
    	val bold : Boolean  = preferences.getBoolean(Settings.TOKEN_NAME_MAP.get(tokenid).get+Settings.SYNTAX_BOLD)
    	val italic : Boolean = preferences.getBoolean(Settings.TOKEN_NAME_MAP.get(tokenid).get+Settings.SYNTAX_ITALIC)
    	val strikethrough : Boolean = preferences.getBoolean(Settings.TOKEN_NAME_MAP.get(tokenid).get+Settings.SYNTAX_STRIKETHROUGH)
    	val underlined : Boolean = preferences.getBoolean(Settings.TOKEN_NAME_MAP.get(tokenid).get+Settings.SYNTAX_UNDERLINED)
    	// Unset flags contribute 0 to the OR. For example, bold and underlined alone give SWT.BOLD
    	// | TextAttribute.UNDERLINE.
    	val swtStyle : Int = (if(bold)SWT.BOLD else 0) | (if(italic)SWT.ITALIC else 0) | (if(strikethrough)TextAttribute.STRIKETHROUGH else 0) |(if(underlined)TextAttribute.UNDERLINE else 0)
    	
    	
    	  // Expects a comma-separated triple. For example, "128, 0, 64" splits and trims to
    	  // Color(128, 0, 64). Fewer than three parts throws an index exception, and a non-integer
    	  // part throws NumberFormatException.
    	  def toColor(rgb: String): org.eclipse.swt.graphics.Color = {
    		val strings = rgb.split(",")
    		val (r, g, b) = (strings(0).trim().toInt, strings(1).trim().toInt, strings(2).trim().toInt)
    		new org.eclipse.swt.graphics.Color(null, r, g, b)
    	}
       val colorString : String = preferences.getString(Settings.TOKEN_NAME_MAP.get(tokenid).get+Settings.SYNTAX_COLOR)
       val color = toColor(colorString)
    	
      // The background is null, so only the foreground colour and the style come from the
      // preferences.
      new org.eclipse.jface.text.TextAttribute(color,null,swtStyle)

    }
	
    // Calls setData on the existing token objects instead of creating new ones, so tables and
    // scanners keep their references. Only these eight tokens are refreshed; the rest keep the
    // attributes read at initialisation.
    def readSyntaxhighlightFromPreferenceStore(): Unit = {
    	KEYWORD.setData(readTextAttributeFromPreferenceStore(Settings.KEYWORD))
    	PROGRAM.setData(readTextAttributeFromPreferenceStore(Settings.PROGRAM_CONSTRUCT))
    	PROC.setData(readTextAttributeFromPreferenceStore(Settings.PROCEDURE))
    	SORT.setData(readTextAttributeFromPreferenceStore(Settings.SORT))
    	VARIABLE.setData(readTextAttributeFromPreferenceStore(Settings.VARIABLE))
    	OP.setData(readTextAttributeFromPreferenceStore(Settings.OP))
    	BOLD_OP.setData(readTextAttributeFromPreferenceStore(Settings.OPERATOR))
    	COMMENT.setData(readTextAttributeFromPreferenceStore(Settings.COMMENT))
    }
    
   
	/**
	 * Object vals initialise top to bottom, so these tokens read the preference store when
	 * TokenMap is first touched. They are declared before the tokens table, which stores
	 * references to them and would otherwise capture nulls that get turns into DEFAULT.
	 */
	val KEYWORD = new Token(readTextAttributeFromPreferenceStore(Settings.KEYWORD))
	val PROGRAM = new Token(readTextAttributeFromPreferenceStore(Settings.PROGRAM_CONSTRUCT))
	val PROC = new Token(readTextAttributeFromPreferenceStore(Settings.PROCEDURE)) 
	val SORT = new Token(readTextAttributeFromPreferenceStore(Settings.SORT))
	val VARIABLE = new Token(readTextAttributeFromPreferenceStore(Settings.VARIABLE))
	val OP = new Token(readTextAttributeFromPreferenceStore(Settings.OP))
	val BOLD_OP = new Token(readTextAttributeFromPreferenceStore(Settings.OPERATOR))
	val COMMENT = new Token(readTextAttributeFromPreferenceStore(Settings.COMMENT))
	val UNDECLARED_VARIABLE = new Token(readTextAttributeFromPreferenceStore(Settings.UNDECLARED_VARIABLE))
	val META_VARIABLE = new Token(readTextAttributeFromPreferenceStore(Settings.META_VARIABLE))
	val THEOREM = new Token(readTextAttributeFromPreferenceStore(Settings.THEOREM))
	val SPECIFICATION = new Token(readTextAttributeFromPreferenceStore(Settings.SPECIFICATION))
	val FORMULA = new Token(readTextAttributeFromPreferenceStore(Settings.FORMULA))
	val LABEL = new Token(readTextAttributeFromPreferenceStore(Settings.LABEL))
	val ANNOTATION = new Token(readTextAttributeFromPreferenceStore(Settings.ANNOTATION))
	val NAME = new Token(readTextAttributeFromPreferenceStore(Settings.NAME))
	val DEFAULT = new Token(null) //default token without colors and styles
	
	val MATCHING_TOKENS = List(VARIABLE, PROC, SORT)
	

	/* Mapping from token constant (index into Terminals.NAMES) to token attribute.
	 * Terminals without an entry are mapped to DEFAULT by get. */
   val tokens = {
			// The size is Terminals.NAMES.length, so every index written below must be smaller or
			// initialisation fails. Where an index is written more than once, the later write
			// stores the same token.
			val res = new Array[IToken](Terminals.NAMES.length)
			  // Token.EOF is the JFace end-of-input token, so the end-of-file terminal maps to it
			  // rather than to a styled token.
			  res(Terminals.EOF)=	Token.EOF
			  res(237)=KEYWORD
			  res(380)=KEYWORD
			  res(286)=KEYWORD
			  res(233)=KEYWORD
			  res(325)=KEYWORD
			  res(287)=KEYWORD
			  res(286)=KEYWORD
			  res(356)=KEYWORD
			  res(240)=KEYWORD
			  res(325)=KEYWORD
			  res(309)=KEYWORD
			  res(357)=KEYWORD
			  res(327)=KEYWORD
			  res(285)=KEYWORD
			  res(240)=KEYWORD
			  res(211)=KEYWORD
			  res(309)=KEYWORD
			  res(308)=KEYWORD
			  res(322)=KEYWORD
			  res(289)=KEYWORD
			  res(284)=KEYWORD
			  res(248)=KEYWORD
			  res(113)=KEYWORD
			  res(219)=KEYWORD
			  res(304)=KEYWORD
			  res(359)=KEYWORD
			  res(188)=KEYWORD
			  res(362)=KEYWORD
			  res(234)=KEYWORD
			  res(238)=KEYWORD
			  res(378)=KEYWORD
			  res(377)=KEYWORD
			  res(363)=KEYWORD
			  res(227)=KEYWORD
			  res(222)=KEYWORD
			  res(381)=KEYWORD
			  res(223)=KEYWORD
			  res(228)=KEYWORD
			  res(207)=KEYWORD
			  res(220)=KEYWORD
			  res(221)=KEYWORD
			  res(219)=KEYWORD
			  res(210)=KEYWORD
			  res(248)=KEYWORD
			  res(236)=KEYWORD
			  res(330)=KEYWORD
			  res(251)=KEYWORD
			  res(208)=KEYWORD
			  res(202)=KEYWORD
			  res(379)=KEYWORD
			  res(245)=KEYWORD
			  res(215)=KEYWORD
			  res(216)=KEYWORD
			  res(212)=KEYWORD
			  res(323)=KEYWORD
			  
			  res(114)=PROGRAM
			  res(204)=PROGRAM
			  res(205)=PROGRAM
			  res(136)=PROGRAM
			  res(131)=PROGRAM
			  res(130)=PROGRAM
			  res(185)=PROGRAM
			  res(156)=PROGRAM
			  res(334)=PROGRAM
			  res(134)=PROGRAM
			  res(206)=PROGRAM
			  res(148)=PROGRAM
			  res(135)=PROGRAM
			  res(328)=PROGRAM
			  
	
			  res(Terminals.T_PROC)=PROC
			  
			  res(147)=COMMENT
			  
			  res(Terminals.T_PRIMEDXOV) = VARIABLE 
		      res(Terminals.T_OLDXOV) = VARIABLE
		      res(Terminals.T_XOV) = VARIABLE
		      
		      res(79) = SORT
		      
			  res(50) = OP
			  res(17) = OP
		      res(14) = OP
		      res(12) = OP
		      res(10) = OP
		      res(8) = OP
		      res(5)= OP
		      res(39)= OP
		      res(37)=OP
		      res(35)=OP
		      res(32)=OP
		      res(28)=OP
		      res(25)=OP
		      res(23)=OP
		      res(21)= OP
		      res(19)= OP
		      res(18)=OP
		      res(15)=OP
		      res(13)=OP
		      res(11)=OP
		      res(9)=OP
		      res(6)=OP
		      res(40)=OP
		      res(38)=OP
		      res(36)=OP
		      res(33)=OP
		      res(29)=OP
		      res(26) =OP
		      res(24) = OP
		      res(22)= OP
			  res(20)= OP
		      res(1) = OP
		      res(51) = OP
		      res(52) = OP
			  
			  res(57) = BOLD_OP
			  res(59) = BOLD_OP
			  res(58) = BOLD_OP
			  res(275) = BOLD_OP
			  // The finished array is held in a val, so the terminal-to-token mapping stays fixed
			  // and only token attributes change later.
			  res
		  };   
 
}
