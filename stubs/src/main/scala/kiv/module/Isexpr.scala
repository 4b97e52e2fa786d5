// Stand-in for the KIV system: an expression that an operation is mapped to.
package kiv.module

case class Isexpr(e: kiv.expr.Expr)
