// Stand-in for the KIV system: the older names of KIV's error classes.
package kiv

package object basic {
  type KIVError = kiv.util.KIVError
  type Typeerror = kiv.util.Typeerror
}
