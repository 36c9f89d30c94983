/*
 * Lists the parameter keys of the modem physical layer as enum constants, so each key can be
 * passed wherever the Parameter type is expected.
 */
package org.zaldalor.yoda;

import org.zaldalor.fjage.param.Parameter;

/**
 * Driver parameter keys for the modem physical layer.
 */
public enum ModemParam implements Parameter {
  loopback, inhibit, fullduplex, bpfilter, isc,
  pbscnt, bbscnt, pbsblk, bbsblk,
  npulses, pulsedelay,
  wakeupdelay, wakeuplen,
  thermal, fan, fanctl,
  adc2rate, adc2channels, adc2gain,
  voltage, poweramp, standby, preamp, mute,
  gain, noise,
  vendor, model, serial,
  post, adcrate, dacrate, downconvRatio, upconvRatio, clockCalib, hpc
}
