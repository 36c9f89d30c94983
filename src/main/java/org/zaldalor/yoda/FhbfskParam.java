package org.zaldalor.yoda;

import org.zaldalor.fjage.param.Parameter;

/**
 * Driver parameter keys for the fhbfsk modulation scheme.
 */
public enum FhbfskParam implements Parameter {
  /**
   * Each constant name serves as a key, so renaming one renames it.
   */
  fmin, fstep, hops, chiplen, tukey, sync, scrambler
}
