package org.zaldalor.yoda;

import org.zaldalor.fjage.param.Parameter;

/**
 * Driver parameter keys for the OFDM modulation scheme.
 */
public enum OfdmParam implements Parameter {
  /**
   * The constants are the keys; renaming one alters that key.
   */
  nc, np, ns, nz, dc0, bw, psk, blks, sync, backoff, scrambler
}
