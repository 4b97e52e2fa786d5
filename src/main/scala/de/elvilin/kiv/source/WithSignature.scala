/*
 * Turns an optional file into the signature of its project's spec, then runs the caller's function
 * with that signature. The IFile overload just wraps the file in Some.
 */
package de.elvilin.kiv.source

import de.elvilin.kiv.resources.ResourceProperties._
import kiv.signature._
import org.eclipse.core.resources.IFile

trait WithSignature  {
  def context : String
  
  def withSignatureFor[A](file : Option[IFile])(f : Currentsig => A): A = { 
    val sig = acquireSignatureFor(file)
    f(sig)
  }     
  
  /**
   * Falls back to the empty signature when no file is given, and also when the project has no spec
   * under the file's spec name.
   */
  def acquireSignatureFor(file : Option[IFile]): Currentsig = {
    file.map(file => {
        val spec = file.getProject.projectModel.getSpec(file.specName)
        if (spec.isDefined) 
          spec.get.specsignature.toCurrentsigWithKeep
        else 
          globalsig.empty_sig
        }).getOrElse(globalsig.empty_sig)
  }
    
  def withSignatureFor[A](file:IFile)(f : Currentsig => A): A = withSignatureFor(Some(file))(f)
}
