/*
 * Gathers the existing files under a resource or a change delta into sets, recursing through
 * containers and dropping null or nonexistent resources.
 */
package de.elvilin.kiv.resources

import org.eclipse.core.resources.{IContainer, IFile, IResource, IResourceDelta}

object FileList {

  val NO_FILES: Set[IFile] = Set[IFile]()

  def collectDelta(delta: IResourceDelta): Set[IFile] = if (delta == null) {
    NO_FILES
  } else {
    delta.getResource match {
      case null => NO_FILES
      case res if !res.exists => NO_FILES
      // Follows only the delta's affected children, not every folder member.
      case folder: IContainer => delta.getAffectedChildren.toSet[IResourceDelta].flatMap(collectDelta)
      case file: IFile => Set(file)
    }
  }

  def collect(resource: IResource): Set[IFile] = resource match {
    case null => NO_FILES
    case res if !res.exists => NO_FILES
    // Sets merge any file reached more than once.
    case folder: IContainer => folder.members.toSet[IResource].flatMap(collect)
    case file: IFile => Set(file)
  }
}
