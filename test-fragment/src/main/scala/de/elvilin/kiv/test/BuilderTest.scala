/*
 * Checks builds of an imported project by the order in which specifications get parsed and by
 * their markers; edits start rebuilds without an explicit build call, so each check first waits
 * for the parsed list to grow.
 */
package de.elvilin.kiv.test

import java.io.ByteArrayInputStream
import org.eclipse.core.resources.IncrementalProjectBuilder.{CLEAN_BUILD, FULL_BUILD}
import Projects._

class BuilderTest {
  /** Full builds parse in dependency order and leave markers; a change reparses the spec and its users; clean removes the markers. */
  def testBuilds(): Unit = {
    val p = imported("built")
    val nat = p.getFile("specs/nat/specification.utf8")
    assert(markers(nat).isEmpty && markers(p.getFile("specs/count/specification.utf8")).nonEmpty)
    val parsed = parses(p, "nat", "count")
    p.build(FULL_BUILD, null)
    assert(parsed() == List("nat", "count"), parsed())
    def append(spec: String, text: String) = p.getFile("specs/" + spec + "/specification.utf8").appendContents(new ByteArrayInputStream(text.getBytes), true, false, null)
    append("nat", " ")
    waitFor(parsed().size > 3)
    // Entries 2 and 3: editing nat reparses it and then count.
    assert(parsed().drop(2) == List("nat", "count"), parsed())
    append("count", " ")
    waitFor(parsed().size > 4)
    // Editing count adds only count, as entry 4.
    assert(parsed()(4) == "count", parsed())
    append("nat", "junk")
    waitFor(markers(nat, "de.elvilin.kiv.ui.marker").nonEmpty)
    p.build(CLEAN_BUILD, null)
    assert(markers(p).isEmpty && markers(p, "de.elvilin.kiv.ui.marker").isEmpty)
  }
}
