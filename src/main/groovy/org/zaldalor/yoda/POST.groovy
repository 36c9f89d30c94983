/*
 * Runs a power-on self test of a modem as a test agent. It finds the node-info and physical-layer
 * agents, waits for the PHY to report a version, then runs grouped tests. Some tests read PHY
 * parameters; others exercise the hardware by recording and transmitting baseband signals. Tests
 * that change PHY settings restore them in finally blocks. On shutdown, the overall result is
 * written to the PHY's post parameter.
 */
package org.zaldalor.yoda

import org.zaldalor.unet.ParameterReq
import org.zaldalor.unet.Services
import org.zaldalor.unet.TestAgent
import org.zaldalor.unet.Utils
import org.zaldalor.unet.bb.RecordBasebandSignalReq
import org.zaldalor.unet.bb.RxBasebandSignalNtf
import org.zaldalor.unet.bb.TxBasebandSignalReq
import org.zaldalor.unet.phy.TxFrameNtf

/**
 * The POST class provides a power-on self test for a modem.
 */
class POST extends TestAgent {

  def node
  def phy

  POST() {
    auto = true
  }

  /**
   * The tests to be performed.
   */
  protected void tests() {

    node = agentForService Services.NODE_INFO
    phy = agentForService Services.PHYSICAL

    // wait for up to 10 s for PHY to initialize
    for (int i = 0; i < 10; i++) {
      // Gives up after ten one-second waits, and the tests still run if the version is still null.
      if (phy.version != null) break
      delay(1000)
    }

    group('Information') {
      test('Platform version') { platform.buildVersion }
      test('PHY version') { phy.version }
      test('Make/model') { "${phy.vendor}/${phy.model}" }
      test('Serial number') { phy.serial }
    }
    group('Hardware') {
      test('PHY clock', this.&adcClock, 1, 2)
      test('Noise level', this.&noise, 1, 3)
      test('Loopback', this.&loopback, 1, 3)
      test('Gain control', this.&preamp, 1, 3)
      test('Temperature') { "${phy.thermal?:'NOT FOUND'}" }
      test('Battery voltage') { "${phy.voltage} V" }
    }
    group('Baseband') {
      test('Carrier frequency') { "${phy.carrierFrequency} Hz" }
      test('Baseband rate') { "${phy.basebandRate} Hz" }
    }
    // Skips the Secondary ADC group when the PHY reports no adc2rate.
    if (phy.adc2rate == null) return
    group('Secondary ADC') {
      test('Passband rate') { "${phy.adc2rate} Hz" }
      test('Channels') { phy.adc2channels }
      test('Noise levels', this.&adc2noise)
      test('Preamp control', this.&adc2preamp)
    }
  }

  @Override
  protected void shutdown() {
    // Writes 0 on pass and -1 on failure, and is skipped if no PHY agent was found.
    if (phy) phy.post = pass?0:-1
  }

  //////////// implementation

  /**
   * Tests if the PHY clock is ticking.
   */
  private boolean adcClock() {
    def t1 = phy.time
    delay(1000)
    def t2 = phy.time
    assert t1 != t2: 'NOT TICKING'
    // Expects 1,000,000 ticks across the 1 s delay and prints the error as a percentage: a span of
    // 1,050,000 gives dt 50,000, or 5.0%, which passes since the limit is 10%.
    def dt = t2 - t1 - 1000000
    assert Math.abs(dt) < 100000: "INCORRECT TICK RATE: ${dt/10000.0}%"
    return true
  }

  /**
   * Tests if the noise levels are reasonable.
   */
  private String noise() {
    phy << new RecordBasebandSignalReq(recLength: 4800)
    def ntf = receive(RxBasebandSignalNtf, 5000)
    assert ntf != null: 'REC FAILED'
    assert ntf.rssi != null: 'RSSI UNAVAILABLE'
    // The RSSI passes only if it lies strictly between -100 and -30 dB.
    assert ntf.rssi > -100: "TOO LOW: ${Utils.round(ntf.rssi, 1)} dB"
    assert ntf.rssi < -30: "TOO HIGH: ${Utils.round(ntf.rssi, 1)} dB"
    return "${Utils.round(ntf.rssi, 1)} dB"
  }

  /**
   * Tests if the preamp works.
   */
  private preamp() {
    assert phy.preamp == true: "PREAMP OFF"
    def g = phy.gain
    try {
      // The applied gain comes from the response, so the later maths uses what the PHY reports
      // rather than the requested g-6.
      def rsp = phy << new ParameterReq().set(ModemParam.gain, g-6)
      assert rsp != null: 'GAIN1 FAILED'
      def g1 = rsp.get(ModemParam.gain)
      delay(250)
      phy << new RecordBasebandSignalReq(recLength: 4800)
      def ntf = receive(RxBasebandSignalNtf, 5000)
      assert ntf != null: 'REC1 FAILED'
      assert ntf.rssi != null: 'RSSI1 UNAVAILABLE'
      def rssi1 = ntf.rssi
      rsp = phy << new ParameterReq().set(ModemParam.gain, g+6)
      assert rsp != null: 'GAIN2 FAILED'
      def g2 = rsp.get(ModemParam.gain)
      // Equal reported gains mean the gain did not change, so the test returns without failing,
      // and the finally block still restores the gain.
      if (g1 == g2) return 'UNAVAILABLE'
      delay(250)
      phy << new RecordBasebandSignalReq(recLength: 4800)
      ntf = receive(RxBasebandSignalNtf, 5000)
      assert ntf != null: 'REC2 FAILED'
      assert ntf.rssi != null: 'RSSI2 UNAVAILABLE'
      def rssi2 = ntf.rssi
      // The RSSI change not explained by the gain change: with g1 -6, g2 6, rssi1 -70 and rssi2
      // -58, d is 0 and passes. With rssi2 at -62, d is -4 and fails.
      def d = rssi2 - rssi1 - (g2 - g1)
      assert Math.abs(d) < 4: "FAIL: ${Utils.round(g1, 1)}/${Utils.round(g2, 1)} => ${Utils.round(rssi1, 1)}/${Utils.round(rssi2, 1)} dB"
    } finally {
      // Restores the original gain even after a failed assertion or an early return.
      phy.gain = g
    }
    return true
  }

  /**
   * Tests if the loopback signal is as expected.
   */
  private loopback() {
    def p = phy.signalPowerLevel
    try {
      phy.signalPowerLevel = -30
      phy << new RecordBasebandSignalReq(recLength: 4800)
      // This recording is taken before transmitting and serves as the baseline.
      def ntf1 = receive(RxBasebandSignalNtf, 5000)
      assert ntf1 != null: 'REC1 FAILED'
      // The two-element list is repeated to 9600 values.
      phy << new TxBasebandSignalReq(signal:[1, 0]*4800)
      def ntf2 = receive(TxFrameNtf, 5000)
      assert ntf2 != null: 'TX FAILED'
      // Starting the recording at the reported transmit time makes it capture the looped-back
      // transmission.
      phy << new RecordBasebandSignalReq(recTime: ntf2.txTime, recLength: 4800)
      def ntf3 = receive(RxBasebandSignalNtf, 5000)
      assert ntf3 != null: 'REC2 FAILED'
      def max1 = 20*Math.log10(ntf1.signal.collect({Math.abs(it)}).max())
      def max3 = 20*Math.log10(ntf3.signal.collect({Math.abs(it)}).max())
      // Compares peak amplitudes in dB: a baseline of -40 dB needs a loopback peak of at least -37
      // dB.
      assert max3 >= max1 + 3: "FAIL: ${Utils.round(max1, 1)} => ${Utils.round(max3, 1)} dB"
    } finally {
      // Restores the original power level whether the test passed or failed.
      phy.signalPowerLevel = p
    }
    return true
  }

  /**
   * Secondary ADC noise level test; not implemented yet.
   */
  private String adc2noise() {
    return 'NOT TESTED'
  }

  /**
   * Secondary ADC preamp control test; not implemented yet.
   */
  private String adc2preamp() {
    return 'NOT TESTED'
  }

}
