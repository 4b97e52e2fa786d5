/*
 * Holds the project list loaded from the cosi projects file when the object initialises;
 * reloadProjectsFile replaces it, and lookupProject finds entries by exact name.
 */
package de.elvilin.kiv.resources

import kiv.fileio.{Project, GlobalFileDirNames}
import kiv.gui.file.load_cosi_projects_file_til_ok

object ProjectsFile {

  private var theProjects = load_cosi_projects_file_til_ok(GlobalFileDirNames.cosi_projects_file_name)

  def reloadProjectsFile() {
    theProjects = load_cosi_projects_file_til_ok(GlobalFileDirNames.cosi_projects_file_name)
  }

  def lookupProject(projectName: String): Option[Project] = 
    theProjects.find(_.name == projectName)

}
