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

  private void open() {
    modem.user.subscribe(modem.user.topic(modem.phy, Physical.DIAGNOSTICS))
    modem.container.add 'scope', scope
    assert TestModem.within(5000) { scope.visible }
  }

  /**
   * Sends a frame and waits until the scope has shown its diagnostics (the status marker turns);
   * returns the notified samples.
   */
  private float[] frame() {
    int p = scope.progress
    modem.phy << new TxFrameReq(data: [1, 2, 3] as byte[])
    def ntf = modem.user.receive(DiagnosticsNtf, 5000)
    TestModem.within(5000) { scope.progress != p && scope.status.text.endsWith(scope.progressMarkers[scope.progress]) }
    return ntf.data
  }

  /** Picks a source in the window, then sends a frame. */
  private float[] traceOf(String source) {
    SwingUtilities.invokeAndWait { scope.src.selectedItem = source }
    assert TestModem.within(5000) { modem.phy.diag == source }
    return frame()
  }

  @Test
  void plotsRealAndComplexTraces() {
    open()
    def x = traceOf('pb')
    assert scope.chart.is(scope.chart1) && scope.data.items*.YValue == x.collect { it as double }
    SwingUtilities.invokeAndWait { scope.data.clear() }
    x = traceOf('mod')
    assert scope.chart.is(scope.chart2) &&
      scope.data.items.collect { [it.XValue, it.YValue] }.sort() == x.collect { it as double }.collate(2).sort()
  }

  /** A real trace is drawn only when it reaches the trigger, and a single capture then stops. */
  @Test
  void triggerGatesRealTracesAndSingleStops() {
    open()
    float peak = traceOf('pb').toList().max()
    SwingUtilities.invokeAndWait { scope.data.clear(); scope.trigSet(2 * peak as float); scope.scopeSingle() }
    frame()
    assert scope.data.itemCount == 0 && scope.status.text.startsWith('Waiting')
    SwingUtilities.invokeAndWait { scope.trigSet(peak / 2 as float) }
    frame()
    assert scope.data.itemCount > 0 && scope.status.text.startsWith('Stopped')
    SwingUtilities.invokeAndWait { scope.data.clear() }
    frame()
    assert scope.data.itemCount == 0
  }
}
