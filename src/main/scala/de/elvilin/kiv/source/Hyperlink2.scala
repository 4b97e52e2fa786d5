/*
 * Eclipse hyperlink whose region, text and label are fixed constructor fields; opening it only
 * logs the text to the debug console.
 */
package de.elvilin.kiv.source

import org.eclipse.jface.text.IRegion
import org.eclipse.jface.text.hyperlink.IHyperlink
import de.elvilin.kiv.ui.Console

/**
 * The constructor fields carry the IHyperlink getter names, so they serve as those getters.
 */
case class Hyperlink2(val getHyperlinkRegion: IRegion, val getHyperlinkText: String, val getTypeLabel: String) extends IHyperlink {
  override def open(): Unit = {
    Console.debug.println(getHyperlinkText)
  }
}
