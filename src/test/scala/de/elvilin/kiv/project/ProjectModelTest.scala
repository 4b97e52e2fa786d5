/*
 * Checks ProjectModel against the example devgraph. It covers finding which enriched spec,
 * possibly one from the library project, defines an operation used by a spec, and listing the
 * specs that use a given spec. Each call of model builds a new ProjectModel on the one lazily
 * loaded devgraph of Example.
 */
package de.elvilin.kiv.project

import de.elvilin.kiv.Example
import org.junit.Assert._
import org.junit.Test

class ProjectModelTest {
  /** count enriches nat and list; list comes from the library project and enriches elem. */
  def model = { val m = new ProjectModel; m.devgraph = Example.devgraph; m }

  @Test def definitionIsFoundInAnyEnrichedSpec(): Unit = {
    val cons = Example.spec("list").top_signature.oplist.find(_.opstring == "cons").get
    val succ = Example.spec("nat").top_signature.oplist.find(_.opstring == "succ").get
    // cons is reported with list, the library spec it comes from, though count reaches list only
    // through the library project.
    assertEquals(Some((cons, "list")), model.getDefinition("count", cons))
    assertEquals(Some((succ, "nat")), model.getDefinition("count", succ))
    // Looked up from nat, the same cons gives None, so the result depends on the spec the lookup
    // starts from.
    assertEquals(None, model.getDefinition("nat", cons))
  }

  @Test def specsUsingASpecAreItsReversedSubSpecs(): Unit = {
    // Only count uses nat; a spec that no other spec uses gives Nil rather than an error.
    assertEquals(List("count"), model.subSpecsReversed("nat"))
    assertEquals(Nil, model.subSpecsReversed("count"))
  }
}
