// Stand-in for the agent framework (org.zaldalor.unet.phy): physical layer parameters,
// capabilities and messages, with the fields the physical agent reads and writes.
package org.zaldalor.unet.phy

import org.zaldalor.fjage.Message
import org.zaldalor.fjage.Performative
import org.zaldalor.fjage.param.Parameter
import org.zaldalor.unet.Capability
import org.zaldalor.unet.DatagramNtf
import org.zaldalor.unet.DatagramReq

enum PhysicalParam implements Parameter {
  time, maxPowerLevel, signalPowerLevel, propagationSpeed, timestampedTxDelay, version, diag
}

enum PhysicalChannelParam implements Parameter { frameLength, dataRate, janus }

enum PhysicalCapability implements Capability { TIMESTAMPED_TX, TIMED_TX, JANUS, FEC_DECODING }

class TxFrameReq extends DatagramReq {
  int type = 2
  boolean wakeup
  Long txTime
  boolean timestamped
  protected boolean ts16 = false
  boolean is16BitTS() { ts16 }
}

class TxJanusFrameReq extends TxFrameReq {
  int classUserID
  int appType
  long appData
  float reservationDuration
  float repeatInterval
  Boolean mobility
  Boolean canForward
  boolean txRxFlag

  TxJanusFrameReq() {}

  /** The same request, as a JANUS frame request. */
  TxJanusFrameReq(DatagramReq req) {
    messageID = req.messageID
    sender = req.sender
    recipient = req.recipient
    data = req.data
    to = req.to
    protocol = req.protocol
    reliability = req.reliability
    if (req instanceof TxFrameReq) {
      type = req.type
      wakeup = req.wakeup
      txTime = req.txTime
      timestamped = req.timestamped
    }
  }
}

class TxRawFrameReq extends Message {
  int type = 2
  byte[] data
  Long txTime
  boolean wakeup
  TxRawFrameReq() { super(Performative.REQUEST) }
}

class TxFrameStartNtf extends Message {
  int type
  long txTime
  TxFrameStartNtf() { super(Performative.INFORM) }
}

class TxFrameNtf extends Message {
  int type
  long txTime
  double[] location
  TxFrameNtf() { super(Performative.INFORM) }
  String toString() { "TxFrameNtf[type:${type} txTime:${txTime}]" }
}

class RxFrameNtf extends DatagramNtf {
  int type
  long rxTime
  long txTime
  double[] location
  int bits
  int errors
  float rssi = Float.NaN
  float cfo = Float.NaN
}

class RxJanusFrameNtf extends RxFrameNtf {
  int classUserID
  int appType
  long appData
  boolean mobility
  boolean canForward
  boolean txRxFlag
  float reservationDuration
  float repeatInterval
}

class BadFrameNtf extends Message {
  int type
  byte[] data
  float[] llr
  long rxTime
  double[] location
  float rssi = Float.NaN
  BadFrameNtf() { super(Performative.INFORM) }
  String toString() { "BadFrameNtf[type:${type} (${data?.length ?: 0} bytes)]" }
}

class FecDecodeReq extends Message {
  int type = 2
  float[] llr
  Long rxTime
  FecDecodeReq() { super(Performative.REQUEST) }
}
