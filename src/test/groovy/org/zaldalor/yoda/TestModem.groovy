package org.zaldalor.yoda

import org.zaldalor.fjage.Agent
import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.RealTimePlatform
import org.zaldalor.fjage.remote.MasterContainer
import org.zaldalor.unet.nodeinfo.NodeInfo

/**
 * A running modem for tests: node info and Physical over the driver stand-in, in a temporary home
 * holding the shipped etc/modem.conf followed by the given extra lines. The test drives it from
 * the agent 'user', whose queue keeps what arrives until the test receives it.
 */
class TestModem {
  final File home = File.createTempDir()
  final RealTimePlatform platform = new RealTimePlatform()
  final MasterContainer container = new MasterContainer(platform, 'yoda')
  final Physical physical
  final Agent user = new Agent() {
    void start() {}
  }
  final AgentID phy

  TestModem(String extraConf = '') {
    new File(home, 'etc').mkdirs()
    new File(home, 'etc/modem.conf').text = new File(System.getProperty('project.basedir'), 'home/etc/modem.conf').text + '\n' + extraConf
    physical = new Physical('yoda_phy_tegra', home, 'etc/modem.conf')
    container.add 'node', new NodeInfo(1)
    container.add 'phy', physical
    container.add 'user', user
    platform.start()
    phy = new AgentID('phy', false, user)
  }

  /** Waits up to ms for the condition to hold, and returns whether it does. */
  static boolean within(long ms, Closure<Boolean> condition) {
    for (long t = System.currentTimeMillis() + ms; !condition() && System.currentTimeMillis() < t;) Thread.sleep(100)
    return condition()
  }

  void close() {
    platform.shutdown()
    home.deleteDir()
  }
}
