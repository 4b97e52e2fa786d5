// Stand-in for the KIV system: the parse trees of KIV's data ASM specifications.
package kiv.dataasm

import kiv.parser.{StringAndLocation, SymbolAndLocation}

object DataASMParserActions {
  case class PreNamedInvariant(name: StringAndLocation)
  case class PreOwnership(ownee: SymbolAndLocation)
  abstract class PreDataASMType { def namedinvariants: List[PreNamedInvariant] }
  case class PreSequentialDataASM(namedinvariants: List[PreNamedInvariant]) extends PreDataASMType
  case class PreConcurrentDataASM(namedinvariants: List[PreNamedInvariant], asmownershiphierarchy: List[PreOwnership]) extends PreDataASMType
}
