package org.zaldalor.yoda

import javax.swing.SwingUtilities
import org.junit.After
import org.junit.Test
import org.zaldalor.unet.phy.TxFrameReq

/** The scope window on a display (Xvfb under the build), plotting Physical's diagnostics. */
class DiagScopeTest {
  TestModem modem = new TestModem()
  DiagScope scope = new DiagScope()

  @After
  void close() { modem.close() }

  /** Picks a source in the window, sends a frame, and returns the notified samples once drawn. */
  private float[] traceOf(String source) {
    SwingUtilities.invokeAndWait { scope.src.selectedItem = source }
    for (int i = 0; i < 50 && modem.phy.diag != source; i++) Thread.sleep(100)
    assert modem.phy.diag == source
    modem.phy << new TxFrameReq(data: [1, 2, 3] as byte[])
    def ntf = modem.user.receive(DiagnosticsNtf, 5000)
    for (int i = 0; i < 50 && scope.data.itemCount == 0; i++) Thread.sleep(100)
    return ntf.data
  }

  @Test
  void plotsRealAndComplexTraces() {
    modem.user.subscribe(modem.user.topic(modem.phy, Physical.DIAGNOSTICS))
    modem.container.add 'scope', scope
    for (int i = 0; i < 50 && !scope.visible; i++) Thread.sleep(100)
    assert scope.visible
    def x = traceOf('pb')
    assert scope.chart.is(scope.chart1) && scope.data.items*.YValue == x.collect { it as double }
    SwingUtilities.invokeAndWait { scope.data.clear() }
    x = traceOf('mod')
    assert scope.chart.is(scope.chart2) && 
      scope.data.items.collect { [it.XValue, it.YValue] }.sort() == x.collect { it as double }.collate(2).sort()
  }
}
