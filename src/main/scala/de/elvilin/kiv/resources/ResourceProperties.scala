/*
 * Attaches per-resource state through Eclipse session properties, which stay in memory only, and
 * adds name and path helpers to any IResource through an implicit conversion. A model object is
 * built on first access and cached under one shared key, and a refresh monitor is kept under a
 * second key. CoreException becomes null, false or no effect, depending on the member.
 */
package de.elvilin.kiv.resources

import org.eclipse.core.resources.IResource
import org.eclipse.core.runtime.QualifiedName
import org.eclipse.core.runtime.CoreException
import org.eclipse.core.resources.refresh.IRefreshMonitor
import org.eclipse.core.runtime.IPath
import org.eclipse.core.resources.IProject
import org.eclipse.core.resources.IFile
import de.elvilin.kiv.project.ProjectModel

object ResourceProperties {
  val QUALIFIER = "de.elvilin.kiv"
  val MODEL_PROPERTY = new QualifiedName(QUALIFIER, "model")
  val MONITOR_PROPERTY = new QualifiedName(QUALIFIER, "monitor")
  
  val DEVGRAPH = "devgraph"
  val PROJECT_INFO = "projectinfo.ppl"
  
  val SPECS = "specs"
  val DOC = "doc"
  val CONFIG= "config"
  
  implicit def toResourceProperties(resource : IResource) : ResourceProperties = new ResourceProperties(resource)
}

class ResourceProperties(resource : IResource) {
  import ResourceProperties._
  
  // the model is created lazily and cached as a session property of the resource
  private def model(init : => AnyRef) : AnyRef = resource match {
    case null => null
    case r => try {
      var obj = r.getSessionProperty(MODEL_PROPERTY)
      if(obj == null) {
        obj = init
        r.setSessionProperty(MODEL_PROPERTY, obj)
      }
      obj
    } catch {
      case e:CoreException => null
    }
  }
  
  /**
   * Both models share MODEL_PROPERTY, so the object cached first decides the type, and asking the
   * same resource for the other model fails the cast.
   */
  def fileModel : FileModel = model(new FileModel).asInstanceOf[FileModel]
  def projectModel : ProjectModel = model(new ProjectModel).asInstanceOf[ProjectModel]
  
  def hasMonitor : Boolean = try {
    resource.getSessionProperty(MONITOR_PROPERTY) != null
  } catch {
    case ce : CoreException => false
  }
  def setMonitor(monitor : IRefreshMonitor) : Unit = try {
    resource.setSessionProperty(MONITOR_PROPERTY, monitor)
  } catch {
    case ce: CoreException =>
  }
  /**
   * Returns the stored monitor, or null if none was set, and clears the key.
   */
  def unsetMonitor : IRefreshMonitor = try {
    val monitor = resource.getSessionProperty(MONITOR_PROPERTY).asInstanceOf[IRefreshMonitor]
    resource.setSessionProperty(MONITOR_PROPERTY, null)
    monitor
  } catch {
    case ce: CoreException => null
  }
  
  /**
   * The resource must be an IProject, and the devgraph file sits at the project root.
   */
  def devgraphFile : IFile = resource.asInstanceOf[IProject].getFile(DEVGRAPH)
  /**
   * The file-system directory that holds the devgraph file.
   */
  def projectLocation : IPath = devgraphFile.getLocation.removeLastSegments(1)
  /**
   * The name of the folder that contains this resource.
   */
  def specName : String = resource.getParent.getName
  def isSpecification : Boolean = resource.getName == "specification.utf8"
  def isSequents : Boolean = resource.getName == "sequents.utf8"
  def isPatterns : Boolean = resource.getName == "patterns.utf8"
  def isFormulas : Boolean = resource.getName == "formulas.utf8"
}
