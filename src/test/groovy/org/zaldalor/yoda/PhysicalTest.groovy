package org.zaldalor.yoda

import java.util.logging.Level
import org.junit.After
import org.junit.Test

class PhysicalTest {
  TestModem modem = new TestModem()

  @After
  void close() { modem.close() }

  @Test
  void parametersByChannelModulationAndPreamble() {
    def phy = modem.phy
    assert phy.version == '1.0-standin' && phy.carrierFrequency == 24000f
    phy.gain = 6
    assert phy.gain == 6f
    assert phy.MTU == 59
    assert phy[1].modulation == 'ofdm' && phy[1].nc == 1024 && phy[1].fmin == null
    assert phy[3].modulation == 'fhbfsk' && phy[3].fmin == 21000f && phy[3].nc == null
    assert phy[4].modulation == null
    try {
      phy.serial = '9999'
      assert false
    } catch (RuntimeException ex) {
      assert ex.message.contains('read-only')
    }
    assert phy.serial == 'YD-0001'
    phy[2].preamble = Preamble.mseq(127, 2)
    assert phy[2].preamble.toInitString() == 'org.zaldalor.yoda.Preamble.mseq(127,2)'
    phy.logLevel = Level.WARNING
    assert ModemDriver.of(modem.physical).logLevel == 2
  }
}
