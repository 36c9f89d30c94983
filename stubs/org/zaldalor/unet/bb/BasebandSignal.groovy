// Stand-in for the agent framework (org.zaldalor.unet.bb): baseband parameters, capabilities and
// messages, with the fields the physical agent reads and writes.
package org.zaldalor.unet.bb

import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.Message
import org.zaldalor.fjage.Performative
import org.zaldalor.fjage.param.Parameter
import org.zaldalor.unet.Capability

enum BasebandParam implements Parameter { carrierFrequency, basebandRate }

enum BasebandCapability implements Capability { TIMED_BBTX, TIMED_BBREC }

class BasebandSignal extends Message {
  protected int channels = 1
  protected int preamble = 0
  float fc
  float fs
  float[] signal

  BasebandSignal() { super(Performative.INFORM) }
  BasebandSignal(Performative p) { super(p) }
  BasebandSignal(AgentID recipient, Performative p) { super(recipient, p) }
  BasebandSignal(Message req, Performative p) { super(req, p) }

  int getChannels() { channels }
  void setChannels(int n) { channels = n }
  int getPreamble() { preamble }
  void setPreamble(int p) { preamble = p }
  void setSignal(float[] x) { signal = x }
  /** Groovy callers may give the samples as a list of numbers. */
  void setSignal(List x) { signal = x as float[] }

  String toString() { "${getClass().simpleName}:${performative}[preamble:${preamble} fc:${fc} fs:${fs} (${signal?.length ?: 0} samples)]" }
}

class TxBasebandSignalReq extends BasebandSignal {
  Long txTime
  boolean wakeup
  int dac
  TxBasebandSignalReq() { super(Performative.REQUEST) }
}

class RxBasebandSignalNtf extends BasebandSignal {
  long rxTime
  Float rssi
  int adc
  double[] location
  RxBasebandSignalNtf() { super(Performative.INFORM) }
}

class RecordBasebandSignalReq extends Message {
  Long recTime
  Integer recLength
  int adc
  RecordBasebandSignalReq() { super(Performative.REQUEST) }
}

class GetPreambleSignalReq extends Message {
  int preamble
  GetPreambleSignalReq() { super(Performative.REQUEST) }
}
