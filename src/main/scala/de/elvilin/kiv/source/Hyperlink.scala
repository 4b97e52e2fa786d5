/*
 * Builds IHyperlink values whose region, text and label are constructor vals. The factory either
 * makes open do nothing or runs the given by-name action on each open call.
 */
package de.elvilin.kiv.source

import org.eclipse.jface.text.hyperlink.IHyperlink
import org.eclipse.jface.text.IRegion

object Hyperlink {
  def apply(region : IRegion, text : String, label : String) : Hyperlink =
    new Hyperlink(region, text, label) {
      override def open() {}
  }
  def apply(region : IRegion, text : String, label : String, openf : => Unit) : Hyperlink =
    new Hyperlink(region, text, label) {
      override def open() = openf
  }
}

abstract class Hyperlink(val getHyperlinkRegion : IRegion, val getHyperlinkText : String, val getTypeLabel : String) extends IHyperlink
