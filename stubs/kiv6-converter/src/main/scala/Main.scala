// Stand-in for the KIV system: KIV's converter of KIV 6 projects, started as "Main projectDir".
// It rewrites the version of an old devgraph (21 or lower) so that the project counts as current.
import java.nio.file.{Files, Paths}

object Main {
  val CURRENT_VERSION = "22"

  def main(args: Array[String]): Unit = {
    val devgraph = Paths.get(args(0), "devgraph")
    val lines = new String(Files.readAllBytes(devgraph), "UTF-8").split("\n", -1)
    if (lines.length > 2 && lines(1) == "PPL-SAVED-OBJECT" && lines(2).nonEmpty && lines(2).forall(_.isDigit) && lines(2).toInt <= 21) {
      lines(2) = CURRENT_VERSION
      Files.write(devgraph, lines.mkString("\n").getBytes("UTF-8"))
      println("converted " + devgraph)
    } else
      println(devgraph + " is no devgraph of KIV 6")
  }
}
