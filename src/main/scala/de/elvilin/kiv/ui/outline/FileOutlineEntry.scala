/*
 * Outline tree entries, each giving a label and a source location. An assertion entry joins its
 * label strings with commas and merges all label and assertion locations with ++, or gives
 * ZeroLocation when there are none.
 */
package de.elvilin.kiv.ui.outline

import kiv.parser.{ PreAssertion, Location, StringAndLocation, ZeroLocation}

abstract sealed class FileOutlineEntry {
  def outlineLabel : String
  def entryLocation : Location
}

case class FileOutlineAssertionEntry (labels : List[StringAndLocation], assertions : List[PreAssertion]) extends FileOutlineEntry {
  def outlineLabel = labels.map(_.str).mkString(", ");
  def entryLocation : Location = { val locs = labels.map(_.loc) ++ assertions.flatMap(_.locations)
      if (locs.isEmpty) ZeroLocation else (locs.reduceLeft (_ ++ _)) }
}
