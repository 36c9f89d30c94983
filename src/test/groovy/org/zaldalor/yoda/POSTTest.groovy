package org.zaldalor.yoda

import org.junit.After
import org.junit.Test
import org.zaldalor.fjage.AgentID

/** The power-on self test against Physical on the driver stand-in. */
class POSTTest {
  TestModem modem

  @After
  void close() { modem.close() }

  /** Runs POST to its end and returns the names of the failed tests. */
  private List<String> post(String conf = '') {
    modem = new TestModem(conf)
    def post = new POST()
    modem.container.add 'post', post
    TestModem.within(30000) { !modem.container.containsAgent(new AgentID('post')) }
    return post.results.findAll { !it.pass }*.name
  }

  @Test
  void passesOnAQuietModem() {
    assert post() == []
    assert modem.phy.post == 0
  }

  @Test
  void failsWhenTheNoiseIsTooHigh() {
    assert 'Noise level' in post('[phy]\nnoise = -20.0')
    assert modem.phy.post == -1
  }
}
