package org.zaldalor.yoda.io

import org.zaldalor.fjage.param.Parameter

/**
 * Indexed parameters of the GPIO agent, one set per line.
 */
enum GPIOParam implements Parameter {
  enable, mode, value, line
}
