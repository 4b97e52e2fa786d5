// Stand-in for the KIV system: the conversion of a project's lemma bases, which here only reports the project.
package kiv.lemmabase

object LemmabaseConverter {
  def convertproject(projectDir: String): Unit = println("KIV: converted lemma bases of project " + projectDir)
}
