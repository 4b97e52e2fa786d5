// Stand-in for the KIV system: names of KIV's parser package.
package kiv

package object parser {
  type PreSpecification = PreSpec
  type PreDataASMSpecification = PreDataASMSpec
  val ZeroLocation: Location = Location(0, 0, 0, 0)
}
