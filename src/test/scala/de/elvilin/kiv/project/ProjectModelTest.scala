package de.elvilin.kiv.project

import java.io.File
import kiv.expr.{Funtype, Op, Sort}
import kiv.project.{Devgraph, Devspec, Devunit, Unitname}
import kiv.signature.Signature
import kiv.spec.{BasicSpec3, EnrichedSpec3, Spec}
import org.junit.Assert._
import org.junit.Test

class ProjectModelTest {
  val elem = Sort(Symbol("elem"))
  val f = Op(Symbol("f"), Funtype(List(elem), elem), 0)
  val g = Op(Symbol("g"), Funtype(List(elem), elem), 0)

  def spec(s: kiv.spec.SpecfunsSpec, ops: Op*): Spec = { s.top_signature = new Signature(Nil, ops.toList, Nil, Nil); s }

  /** base defines f, other defines g, top enriches other and base, in that order. */
  def model = {
    val units = List(new Devunit(Unitname("top"), List("other", "base")), new Devunit(Unitname("other"), Nil), new Devunit(Unitname("base"), Nil))
    val dvg = new Devgraph(new File("."), 22, units, units.map(u => new Devspec(false, u.unitname.name, ""))) {
      override lazy val getokdevspecs = List("base" -> spec(new BasicSpec3, f), "other" -> spec(new BasicSpec3, g), "top" -> spec(new EnrichedSpec3))
    }
    val m = new ProjectModel
    m.devgraph = dvg
    m
  }

  @Test def definitionIsFoundInAnyEnrichedSpec(): Unit = {
    assertEquals(Some((f, "base")), model.getDefinition("top", f))
    assertEquals(Some((g, "other")), model.getDefinition("top", g))
    assertEquals(None, model.getDefinition("base", g))
  }

  @Test def specsUsingASpecAreItsReversedSubSpecs(): Unit = {
    assertEquals(List("top"), model.subSpecsReversed("base"))
    assertEquals(Nil, model.subSpecsReversed("top"))
  }
}
