package org.zaldalor.yoda

import org.zaldalor.unet.UnetAgent

/**
 * Agent for the second ADC, holding the band, channel count, id and address it is given.
 */
class KeplerADC extends UnetAgent {
  final String fc
  final int channels
  final String id
  final String ip

  KeplerADC(String fc, int channels, String id, String ip) {
    this.fc = fc
    this.channels = channels
    this.id = id
    this.ip = ip
  }
}
