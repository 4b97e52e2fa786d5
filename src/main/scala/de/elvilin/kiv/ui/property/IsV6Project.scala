/*
 * Answers the Eclipse expression property "IsV6Project" by testing the first project of the
 * receiver list with KIVConverter.isV6Project; other property names yield false.
 */
package de.elvilin.kiv.ui.property

import org.eclipse.core.expressions.PropertyTester
import java.util.AbstractList
import org.eclipse.core.resources.IProject

class IsV6Project extends PropertyTester {
  override def test(receiver: AnyRef, property: String, args: Array[AnyRef], expectedValue: Object): Boolean = if (!"IsV6Project".equals(property)) {
    false
  } else {
    // The receiver must be a non-empty AbstractList of IProject; only its first element is
    // checked.
    val project = receiver.asInstanceOf[AbstractList[IProject]].get(0)
    val value = de.elvilin.kiv.KIVConverter.isV6Project(project)
    // With no expected value the test result is returned directly; otherwise it is compared
    // against the expected Boolean.
    if (expectedValue != null) {
      return expectedValue.asInstanceOf[Boolean] == value
    } else {
      return value
    }
  }
}
