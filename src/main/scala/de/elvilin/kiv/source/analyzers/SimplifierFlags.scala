/*
 * Checks the rule flags on sequent theorems against what their resolved sequent supports, giving
 * one warning per failing flag. checkTheorem returns nothing for non-sequent theorems, gets the
 * sequent through extractSeqFromPreseq, computes its simplifier suitability once, then maps each
 * flag to an optional warning.
 */
package de.elvilin.kiv.source.analyzers

import kiv.parser.{PreSeqTheorem, PreTheorem}
import kiv.proof.Seq
import kiv.spec.Spec

object SimplifierFlags extends Analyzer {
  // Warns about each rule flag of a sequent theorem that the sequent does not qualify for
  override def checkTheorem(axiom: PreTheorem, spec: Spec): List[Analyzer.Warning] = axiom match {
    case theorem: PreSeqTheorem =>
      val preusedfors = theorem._preusedfors
      // If the parsed sequent did not resolve to a Seq, the theorem yields no warnings at all.
      extractSeqFromPreseq(theorem.preSeq) match {
        case Some(value) => {
          // Computed once before the loop and shared by every "s" or "ls" flag.
          val (good_as_simp, good_as_rewrite, good_as_weak, illegalvars) = value.good_as_simp_rule
          preusedfors.flatMap { strloc =>
            strloc.str match {
              // A simplifier flag passes if any one of the three checks holds, so good_as_rewrite
              // alone suppresses the warning.
              case "s" | "ls" if (!good_as_simp && !good_as_rewrite && !good_as_weak) =>
                // With no illegal vars the suffix is empty and the message ends in a trailing
                // space.
                val warningstr = if (!illegalvars.isEmpty) "because of illegal vars " + illegalvars else ""
                Some(Analyzer.Warning(strloc.loc, "sequent is not a valid (local) simplifier rule " + warningstr))
              case "f" | "lf" if !value.good_as_forward_rule =>
                Some(Analyzer.Warning(strloc.loc, "sequent is not a valid (local) forward rule"))
              case "e" | "le" if !value.good_as_elim_rule =>
                Some(Analyzer.Warning(strloc.loc, "sequent is not a valid (local) elimination rule"))
              case "c" | "lc" if !value.good_as_cut_rule =>
                Some(Analyzer.Warning(strloc.loc, "sequent is not a valid (local) cut rule"))
              // Unknown flags and flags whose check passes produce no warning.
              case _ => None
            }
          }
        }
        case None => List()
      }

    case _ => List()
  }

  private def extractSeqFromPreseq(preseq: kiv.parser.PreSeq): Option[kiv.proof.Seq] = preseq.resseq match {
    case seq: Seq => Some(seq)
    case _ => None
  }
}
