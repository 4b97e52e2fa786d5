package de.elvilin.kiv.test

import java.nio.file.{Files, Paths}
import java.util.Arrays
import de.elvilin.kiv.resources.ResourceProperties._
import de.elvilin.kiv.ui.property.IsV6Project
import Projects._

class DevgraphWatchTest {
  /** A devgraph changed on disk is reloaded, and the next build is full. */
  def testReload(): Unit = {
    val p = imported("watched")
    assert(p.projectModel.specNames.toSet == Set("elem", "list", "nat", "count"), p.projectModel.specNames)
    val parsed = parses(p, "nat")
    val devgraph = Paths.get(p.getLocation.append("devgraph").toOSString)
    Files.write(devgraph, new String(Files.readAllBytes(devgraph), "UTF-8").replace("spec count uses nat list", "").getBytes("UTF-8"))
    waitFor(!p.projectModel.specNames.contains("count"))
    waitFor(parsed() == List("nat"))
  }

  /** IsV6Project marks a project whose devgraph has version 21 or lower. */
  def testOldProject(): Unit = {
    val old = imported("old", l => if (l == "22") "21" else l)
    val tester = new IsV6Project
    assert(tester.test(Arrays.asList(old), "IsV6Project", null, null))
    assert(!tester.test(Arrays.asList(imported("current")), "IsV6Project", null, null))
  }
}
