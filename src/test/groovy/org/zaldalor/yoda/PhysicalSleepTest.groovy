package org.zaldalor.yoda

import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.After
import org.junit.Test
import org.zaldalor.fjage.Performative
import org.zaldalor.unet.RefuseRsp
import org.zaldalor.unet.scheduler.AboutToSleepNtf
import org.zaldalor.unet.scheduler.AddScheduledSleepReq
import org.zaldalor.unet.scheduler.GetSleepScheduleReq
import org.zaldalor.unet.scheduler.RemoveScheduledSleepReq
import org.zaldalor.unet.scheduler.SleepCycle
import org.zaldalor.unet.scheduler.WakeFromSleepNtf

class PhysicalSleepTest {
  List<TestModem> modems = []

  @After
  void close() { modems*.close() }

  private TestModem modem(String conf) {
    def m = new TestModem('[phy]\n' + conf)
    m.user.subscribe(m.user.topic(m.phy))
    modems << m
    return m
  }

  private static SleepCycle cycle(String id, long sleep, long wake) {
    long now = System.currentTimeMillis()
    new SleepCycle(id, new Date(now + sleep), new Date(now + wake))
  }

  @Test
  void sleepScheduleIsKeptAndSlept() {
    def m = modem('supportsRTC = true')
    def nap = cycle('nap', 1500, 3000)
    assert (m.phy << new AddScheduledSleepReq(sleepCycle: nap)).performative == Performative.AGREE
    assert (m.phy << new AddScheduledSleepReq(sleepCycle: cycle('later', 3600000, 3700000))).performative == Performative.AGREE
    assert (m.phy << new AddScheduledSleepReq(sleepCycle: cycle('clash', 3650000, 3800000))) instanceof RefuseRsp
    assert (m.phy << new GetSleepScheduleReq()).schedule*.cycleID.sort() == ['later', 'nap']
    def file = new File(m.home, 'etc/sleep.txt')
    assert file.readLines()*.split(':')*.getAt(0).sort() == ['later', 'nap']
    assert (m.phy << new RemoveScheduledSleepReq(cycleID: 'later')).performative == Performative.AGREE
    assert (m.phy << new RemoveScheduledSleepReq(cycleID: 'later')) instanceof RefuseRsp
    assert m.user.receive(AboutToSleepNtf, 5000).until == nap.wakeupTime.time
    assert m.user.receive(WakeFromSleepNtf, 5000) && System.currentTimeMillis() >= nap.wakeupTime.time
    assert (m.phy << new GetSleepScheduleReq()).schedule == [] && file.text == ''
  }

  /** Removing the next cycle while its start timer runs leaves the following cycle to its own time. */
  @Test
  void removingTheNextCycleKeepsTheFollowingOnesTime() {
    def m = modem('')
    def second = cycle('second', 6000, 7000)
    assert (m.phy << new AddScheduledSleepReq(sleepCycle: cycle('first', 2500, 3000))).performative == Performative.AGREE
    assert (m.phy << new AddScheduledSleepReq(sleepCycle: second)).performative == Performative.AGREE
    assert (m.phy << new RemoveScheduledSleepReq(cycleID: 'first')).performative == Performative.AGREE
    assert m.user.receive(AboutToSleepNtf, 8000).until == second.wakeupTime.time
    assert System.currentTimeMillis() > second.sleepTime.time - 1500
    assert m.user.receive(WakeFromSleepNtf, 5000)
  }

  /** One monitor tick (a minute) on four modems at once. */
  @Test
  void monitorsLogBatteryDriveFanAndSleepWhenCritical() {
    List<String> logged = [].asSynchronized()
    def logger = Logger.getLogger(Physical.name)
    def handler = new Handler() {
      void publish(LogRecord r) { logged << r.message }
      void flush() {}
      void close() {}
    }
    logger.addHandler(handler)
    try {
      def hot = modem('thermal = cpu:50.0:85.0')
      def cool = modem('fan = true\nthermal = cpu:38.0:85.0')
      def warm = modem('fan = true\nthermal = cpu:42.0:85.0')
      def critical = modem('thermal = cpu:90.0:85.0')
      def ntf = critical.user.receive(AboutToSleepNtf, 70000)
      assert ntf.until - System.currentTimeMillis() > 14 * 60000
      Thread.sleep(500)
      assert hot.phy.fan && !cool.phy.fan && warm.phy.fan
      assert 'Battery: 24.0 V' in logged
    } finally {
      logger.removeHandler(handler)
    }
  }
}
