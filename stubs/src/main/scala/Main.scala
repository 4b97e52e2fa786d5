// Stand-in for the KIV system: the main class of KIV's jar, started as "Main [-expert] [projectDir]".
object Main {
  def main(args: Array[String]): Unit = {
    println("KIV: started with " + args.mkString(" ") + ", KIVHOME=" + System.getenv("KIVHOME"))
    val (flags, rest) = args.partition(_ == "-expert")
    jkiv.GlobalProperties.initStatic(flags.nonEmpty)
    if (rest.isEmpty) kiv.kivstate.Cosi.start() else kiv.kivstate.Cosi.kiv_select_project(rest(0))
    System.exit(0)
  }
}
