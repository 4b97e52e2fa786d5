package de.elvilin.kiv.test

import java.io.File
import java.nio.file.{Files, Path => JPath}
import java.util.zip.{ZipEntry, ZipOutputStream}
import scala.collection.JavaConverters._
import de.elvilin.kiv.resources.Import
import de.elvilin.kiv.resources.ResourceProperties._
import org.eclipse.core.resources.{IProject, IResource}
import org.eclipse.core.runtime.Path
import org.eclipse.swt.widgets.{Composite, Control}
import org.eclipse.ui.console.{ConsolePlugin, MessageConsole}

/** Copies of the example project (src/test/resources/example; test.sh runs in eclipse/) and a few helpers. */
object Projects {
  val example: JPath = new File("../src/test/resources/example").getCanonicalFile.toPath

  /** A copy of the example project in a new folder name (in parent), with its devgraph's lines passed through edit. */
  def copy(name: String, edit: String => String = identity, parent: => JPath = Files.createTempDirectory("kiv")): File = {
    val to = parent.resolve(name)
    for (f <- Files.walk(example).iterator.asScala) Files.copy(f, to.resolve(example.relativize(f).toString))
    val devgraph = to.resolve("devgraph")
    Files.write(devgraph, Files.readAllLines(devgraph).asScala.map(edit).asJava)
    to.toFile
  }

  /** A copy imported through resources.Import, as the wizards do, once its devgraph is loaded and the build left its markers. */
  def imported(name: String, edit: String => String = identity): IProject = {
    val importer = new Import(name, "", new Path(copy(name, edit).getPath), null)
    importer.createProject()
    val p = importer.project()
    waitFor(markers(p.getFile("specs/count/sequents.utf8")).nonEmpty) // parsed last
    p
  }

  def markers(r: IResource, kind: String = "de.elvilin.kiv.ui.warningmarker") = r.findMarkers(kind, true, IResource.DEPTH_INFINITE).toList

  def waitFor(condition: => Boolean, seconds: Int = 60): Unit = {
    val end = System.currentTimeMillis + seconds * 1000
    while (!condition) { assert(System.currentTimeMillis < end, "timed out"); Thread.sleep(100) }
  }

  /** Records, in order, the names of the specifications whose specification.utf8 is parsed into a new Spec. */
  def parses(p: IProject, names: String*): () => List[String] = {
    var parsed = List[String]()
    for (name <- names; model = p.getFile("specs/" + name + "/specification.utf8").fileModel) {
      var last = model.getSpec.orNull
      model.observers += { _ => if (model.getSpec.orNull ne last) { last = model.getSpec.orNull; parsed :+= name } }
    }
    () => parsed
  }

  /** A zip of a copy of the example project, its entries under name/. */
  def zip(name: String): File = {
    val dir = copy(name).toPath
    val zip = Files.createTempFile("kiv", ".zip")
    val out = new ZipOutputStream(Files.newOutputStream(zip))
    for (f <- Files.walk(dir).iterator.asScala if Files.isRegularFile(f)) {
      out.putNextEntry(new ZipEntry(name + "/" + dir.relativize(f)))
      out.write(Files.readAllBytes(f))
    }
    out.close()
    zip.toFile
  }

  /** The text of the KIV console. */
  def console: String = Runner.ui(ConsolePlugin.getDefault.getConsoleManager.getConsoles.collectFirst {
    case c: MessageConsole if c.getName == "KIV Console" => c.getDocument.get
  }.getOrElse(""))

  /** c and every control below it. */
  def controls(c: Control): List[Control] = c :: (c match {
    case parent: Composite => parent.getChildren.toList.flatMap(controls)
    case _ => Nil
  })
}
