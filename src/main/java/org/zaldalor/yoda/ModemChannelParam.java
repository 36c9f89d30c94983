package org.zaldalor.yoda;

import org.zaldalor.fjage.param.Parameter;

/**
 * Driver parameter keys for the modem channel service.
 */
public enum ModemChannelParam implements Parameter {
  /**
   * These constant names are the keys themselves; renaming changes the key.
   */
  modulation, basebandRx, basebandExtra, threshold, valid, test, preamble
}
