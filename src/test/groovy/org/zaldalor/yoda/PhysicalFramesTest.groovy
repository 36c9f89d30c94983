package org.zaldalor.yoda

import org.junit.After
import org.junit.Before
import org.junit.Test
import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.Performative
import org.zaldalor.unet.ClearReq
import org.zaldalor.unet.DatagramReq
import org.zaldalor.unet.FailureNtf
import org.zaldalor.unet.RefuseRsp
import org.zaldalor.unet.bb.BasebandSignal
import org.zaldalor.unet.bb.GetPreambleSignalReq
import org.zaldalor.unet.bb.RecordBasebandSignalReq
import org.zaldalor.unet.bb.RxBasebandSignalNtf
import org.zaldalor.unet.bb.TxBasebandSignalReq
import org.zaldalor.unet.phy.BadFrameNtf
import org.zaldalor.unet.phy.FecDecodeReq
import org.zaldalor.unet.phy.RxFrameNtf
import org.zaldalor.unet.phy.RxJanusFrameNtf
import org.zaldalor.unet.phy.TxFrameNtf
import org.zaldalor.unet.phy.TxFrameReq
import org.zaldalor.unet.phy.TxJanusFrameReq
import org.zaldalor.unet.phy.TxRawFrameReq

class PhysicalFramesTest {
  TestModem modem = new TestModem()
  def phy = modem.phy
  def user = modem.user

  @Before
  void listen() {
    user.subscribe(user.topic(phy))
    user.subscribe(user.topic(phy, 'snoop'))
  }

  @After
  void close() { modem.close() }

  private void agreed(req) { assert (phy << req).performative == Performative.AGREE }

  /** Sends a frame of the type and records it as the modem hears it back, from where it starts. */
  private float[] heardFrame(int type, byte[] data) {
    int n = 2 * 8 * (5 + data.length)
    agreed(new TxFrameReq(type: type, data: data))
    agreed(new RecordBasebandSignalReq(recTime: user.receive(TxFrameNtf, 5000).txTime - 2000, recLength: n))
    def x = user.receive(RxBasebandSignalNtf, 5000).signal
    int i0 = (0..<x.length).find { Math.abs(x[it]) > 0.1 }
    return x[i0..<(i0 + n)] as float[]
  }

  @Test
  void framesAreHeardAndOthersOnlySnooped() {
    def req = new TxFrameReq(to: 0, protocol: 3, data: [1, 2, 3] as byte[])
    agreed(req)
    def tx = user.receive(TxFrameNtf, 5000)
    assert tx.txTime > 0 && tx.inReplyTo == req.messageID
    def rx = user.receive(RxFrameNtf, 5000)
    assert rx.data == [1, 2, 3] as byte[] && rx.from == 1 && rx.protocol == 3 && rx.recipient.name == 'phy__ntf'
    agreed(new DatagramReq(to: 7, data: [9] as byte[]))
    rx = user.receive(RxFrameNtf, 5000)
    assert rx.to == 7 && rx.recipient.name == 'phy__snoop__ntf'
    assert (phy << new TxFrameReq(data: new byte[60])) instanceof RefuseRsp
  }

  @Test
  void janusAndRawFrames() {
    agreed(new TxJanusFrameReq(type: 3, classUserID: 16, appType: 5, appData: 1234, data: [7, 7] as byte[]))
    def rx = user.receive(RxJanusFrameNtf, 5000)
    assert rx.classUserID == 16 && rx.appType == 5 && rx.appData == 1234 && rx.data == [7, 7, 0, 0, 0, 0, 0, 0] as byte[]
    assert (phy << new TxJanusFrameReq(type: 3, to: 5)).reason == 'JANUS frames are always broadcast'
    agreed(new TxRawFrameReq(type: 2, data: [1, 2, 3, 4, 5, 6] as byte[]))
    assert user.receive(BadFrameNtf, 5000).data[0..5] == [1, 2, 3, 4, 5, 6]
  }

  @Test
  void timestampedFramesAndRefusedFrameRequests() {
    long t0 = phy.time
    agreed(new TxFrameReq(timestamped: true, data: [5] as byte[]))
    long tx = user.receive(TxFrameNtf, 5000).txTime
    assert tx >= t0 + 1000000 && tx < t0 + 2000000
    assert user.receive(RxFrameNtf, 5000).txTime == tx
    assert (phy << new TxFrameReq(data: [1] as byte[], txTime: t0 - 1000)).reason == 'Bad transmission time'
    assert (phy << new TxFrameReq(type: 9, data: [1] as byte[])).reason == 'Invalid frame type'
    assert (phy << new DatagramReq(reliability: true, data: [1] as byte[])).reason == 'Reliability not supported'
  }

  /** JANUS scheduling fields: a repeat interval or a reservation in app data, one at a time. */
  @Test
  void janusSchedulingRules() {
    phy[3].frameLength = 8
    agreed(new TxJanusFrameReq(type: 3, repeatInterval: 10))
    def rx = user.receive(RxJanusFrameNtf, 5000)
    assert rx.repeatInterval == 10f && rx.reservationDuration == 0f && rx.appData == 0
    agreed(new TxJanusFrameReq(type: 3, reservationDuration: 1, appData: 7))
    rx = user.receive(RxJanusFrameNtf, 5000)
    assert rx.reservationDuration > 1f && rx.reservationDuration < 1.2f && rx.appData == 7
    def refused = { Map m -> (phy << new TxJanusFrameReq([type: 3] + m)).reason }
    assert refused(classUserID: 256) == 'Bad class user ID' && refused(appType: 64) == 'Bad application type'
    assert refused(reservationDuration: 601) == 'Bad reservation duration'
    assert refused(reservationDuration: 1, repeatInterval: 1) == ''
    assert refused(appData: 1L << 34) == 'Bad application data' && refused(repeatInterval: 1, appData: 1L << 26) == 'Bad application data'
  }

  /** Header sizes: 1 more byte per address when node info says 16 bits, 2 length bytes in large frames, JANUS. */
  @Test
  void headersFollowAddressSizeAndFrameLength() {
    assert phy[3].MTU == 8
    phy[2].frameLength = 300
    assert phy.MTU == 294
    new AgentID('node', false, user).addressSize = 16
    assert TestModem.within(5000) { phy.MTU == 292 }
    agreed(new DatagramReq(to: 300, data: [1, 2] as byte[]))
    def rx = user.receive(RxFrameNtf, 5000)
    assert rx.from == 1 && rx.to == 300 && rx.data == [1, 2] as byte[]
  }

  @Test
  void basebandTransmitRecordReceiveAndPreamble() {
    phy[1].preamble = Preamble.hfmUpSweep(100)
    def pre = phy << new GetPreambleSignalReq(preamble: 1)
    assert pre instanceof BasebandSignal && pre.fc == 24000f
    assert pre.signal.length == 400
    agreed(new TxBasebandSignalReq(preamble: 1, signal: [0.5, 0] * 50))
    agreed(new RecordBasebandSignalReq(recTime: user.receive(TxFrameNtf, 5000).txTime, recLength: 150))
    def rec = user.receive(RxBasebandSignalNtf, 5000)
    assert rec.signal.length == 300 && rec.rssi > -20
    assert (phy << new TxBasebandSignalReq(dac: 2, signal: [1, 0])).reason == 'Invalid DAC'
    agreed(new RxBasebandSignalReq(preamble: 2, signal: heardFrame(2, [4, 5] as byte[])))
    assert user.receive(RxFrameNtf, 5000).data == [4, 5] as byte[]
  }

  @Test
  void fecDecodeOfHeardFrame() {
    def x = heardFrame(2, [6, 6, 6] as byte[])
    user.receive(RxFrameNtf, 5000)
    def llr = (0..<x.length.intdiv(2)).collect { -x[2 * it] } as float[]
    agreed(new FecDecodeReq(type: 2, llr: llr))
    assert user.receive(RxFrameNtf, 5000).data == [6, 6, 6] as byte[]
    assert (phy << new FecDecodeReq(type: 2)).reason == 'Must provide LLR'
  }

  @Test
  void clearAbortsAndUnansweredRequestTimesOut() {
    def req = new TxFrameReq(data: [1] as byte[], txTime: phy.time + 5000000)
    agreed(req)
    agreed(new ClearReq())
    def ntf = user.receive(FailureNtf, 5000)
    assert ntf.reason == 'Aborted' && ntf.inReplyTo == req.messageID
    agreed(new RecordBasebandSignalReq(recTime: phy.time + 60000000, recLength: 100))
    assert user.receive(FailureNtf, 50000).reason == 'Timed out'
  }
}
