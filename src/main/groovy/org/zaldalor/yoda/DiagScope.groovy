/*
 * Finds the physical layer service at startup, subscribes to its diagnostics topic, and draws each
 * notification's samples in a Swing window holding a JFreeChart panel. GUI work runs on the Swing
 * event thread through swing.edt, while a source change is passed back to the agent as a one-shot
 * behavior that sets the physical agent's diag parameter. Real traces go to a line chart gated by
 * an optional trigger threshold, and complex traces go as x,y pairs to a scatter plot. Both charts
 * share one series, and the chart field tracks the one shown so zoom and trigger controls act on
 * it. createGUI runs in setup, so the window, labels and charts exist before startup or
 * processMessage use them.
 */
package org.zaldalor.yoda

import groovy.swing.SwingBuilder

import java.awt.Color
import java.awt.Font
import java.awt.geom.Rectangle2D

import javax.swing.BoxLayout
import javax.swing.JLabel

import org.zaldalor.fjage.Message
import org.zaldalor.fjage.OneShotBehavior
import org.zaldalor.unet.Services
import org.zaldalor.unet.UnetAgent
import org.jfree.chart.ChartFactory
import org.jfree.chart.ChartPanel
import org.jfree.chart.plot.PlotOrientation
import org.jfree.chart.plot.ValueMarker
import org.jfree.data.xy.XYSeries
import org.jfree.data.xy.XYSeriesCollection

/**
 * Physical layer diagnostics display agent.  This class subscribes to
 * diagnostic notifications from the physical layer, and displays them
 * as waveforms on a scope style display.  The source of these traces can
 * be changed with the <tt>diag</tt> parameter of the physical layer
 * agent.
 */
class DiagScope extends UnetAgent {

  ////// GUI components
  private swing = new SwingBuilder()
  /**
   * Rows of the left-hand text log; outputPos is the next free row, and once all 25 are filled
   * display scrolls instead.
   */
  private JLabel[] output = new JLabel[25]
  private int outputPos = 0
  Object phy
  Object window
  Object scope
  Object status
  Object src
  Object trig
  Object data
  Object chart1
  Object chart2
  /**
   * chart1 is the line chart, chart2 the scatter plot, and chart whichever of them the panel
   * currently shows.
   */
  Object chart
  private sources = [
    'none', 'pb', 'pb:p', 'bb:p', 'corr:1', 'corr:2', 'corr:3',
    'corr:i1', 'corr:i2', 'corr:i3', 'mod', 'adc2:1', 'adc2:2', 'adc2:3',
    'adc2:4', 'adc2:p1', 'adc2:p2', 'adc2:p3', 'adc2:p4'
  ]

  ////// local variables
  private running = true
  /**
   * Arms a one-shot capture: the next trace that is drawn clears both running and single, which
   * freezes the display.
   */
  private single = false
  private progressMarkers = [ '/', '-', '\\', '|' ]
  /**
   * Advanced on every diagnostics message, so the status marker spins even when no trace is drawn.
   */
  private progress = 0
  /**
   * When set, the next drawn trace fits both axes to its own bounds and then clears this;
   * setSource sets it again.
   */
  private autoscale = true
  private float defRangeMin = 0
  private float defRangeMax = 1
  private float defDomainMin = 0
  private float defDomainMax = 1
  private boolean showOnStart = true
  /**
   * Negative infinity means no trigger; processMessage and trigSet test for it as trigger <= 0 and
   * infinite.
   */
  private float trigger = Float.NEGATIVE_INFINITY
  /**
   * Set by the Auto button; trigSet clears it, so only one trace is used to compute the threshold.
   */
  private autotrig = false

  DiagScope(boolean showOnStart = true) {
    this.showOnStart = showOnStart
  }

  @Override
  void setup() {
    createGUI()
  }

  @Override
  void startup() {
    phy = agentForService Services.PHYSICAL
    subscribe topic(phy, Physical.DIAGNOSTICS)
    setVisible(showOnStart)
  }

  @Override
  void shutdown() {
    swing.edt { window.dispose() }
  }

  void setVisible(boolean b) {
    // Hiding also selects 'none' and sets the physical layer's diag to 'none'.
    swing.edt { window.visible = b }
    if (!b) {
      swing.edt { src.selectedIndex = 0 }
      setSource('none')
    }
  }

  boolean getVisible() {
    return window.isVisible()
  }

  /** Processes messages. */
  @Override
  void processMessage(Message msg) {
    if (!(msg instanceof DiagnosticsNtf)) return
    progress = (progress+1)%progressMarkers.size()
    swing.edt {
      // Text goes to the log even when the scope is stopped.
      if (msg.text) display(msg.text)
      if (msg.data && running) {
        defRangeMin = msg.ymin
        defRangeMax = msg.ymax
        defDomainMin = msg.xmin
        defDomainMax = msg.xmax
        // Complex traces hold interleaved x,y pairs and bypass the trigger test.
        if (msg.isComplex()) {
          chart = scope.chart = chart2
          addData2(msg.data)
          if (single) running = single = false
        } else {
          chart = scope.chart = chart1
          boolean trigd = true
          // With trigger 0.5, samples [0.1, 0.7, 0.3] peak at 0.7 and are drawn; a trace peaking
          // at 0.4 is dropped and a pending single capture stays armed.
          if (!(trigger <= 0 && trigger.isInfinite())) {
            int n = msg.data.length
            double max = msg.data[0]
            for (int i = 1; i < n; i++)
              if (msg.data[i] > max) max = msg.data[i]
            trigd = !(max < trigger)
          }
          if (trigd) {
            addData(msg.data, msg.xmin, msg.xmax)
            if (single) running = single = false
          }
        }
        if (autotrig) {
          int n = msg.data.length
          double sum = 0, sum2 = 0
          for (int i = 0; i < n; i++) {
            double x = msg.data[i]
            sum += x
            sum2 += x*x
          }
          // Sample standard deviation with an n-1 divisor; the threshold is mean plus six
          // deviations, e.g. [1,2,3] gives sum 6, sum2 14, std 1, trigger 2+6=8.
          double std = Math.sqrt((sum2-(sum*sum)/n)/(n-1))
          trigSet((float)(sum/n + 6*std))
        }
        if (autoscale) {
          chart.plot.domainAxis.setRange(msg.xmin, msg.xmax)
          chart.plot.rangeAxis.setRange(msg.ymin, msg.ymax)
          autoscale = false
        }
      }
      // The status refreshes for every diagnostics message, with or without data.
      updateStatus()
    }
  }

  private void createGUI() {
    swing.edt {

      ////// create window
      def scopePanel = null
      def font = new Font("Courier New", Font.ITALIC, 10)
      // Closing only hides the window; it is disposed in shutdown.
      window = frame(title:'Diagnostic Scope', windowClosing: { setVisible(false) }, show: false, resizable: false) {
        lookAndFeel 'system'
        panel {
          hbox {
            hstrut(10)
            panel {
              boxLayout axis:BoxLayout.Y_AXIS
              vstrut height:15
              label alignmentX:0, 'Trigger:'
              trig = label font:font, alignmentX:0, String.format("%.6f", trigger)
              vstrut height:5
              button text:'None', actionPerformed: { trigSet(Float.NEGATIVE_INFINITY) }, alignmentX:0
              button text:'Auto', actionPerformed: { trigAuto() }, alignmentX:0
              // Each step moves the trigger by 5% of the visible range length.
              button text:'+', actionPerformed: { trigAdd(0.05) }, alignmentX:0
              button text:'-', actionPerformed: { trigAdd(-0.05) }, alignmentX:0
              separator()
              output.length.times { output[it] = label(text:" ", font:font, alignmentX:0) }
            }
            // Empty placeholder; the chart panel is added once the charts are built below.
            scopePanel = panel()
            panel {
              boxLayout axis:BoxLayout.Y_AXIS
              vstrut height:10
              label alignmentX:0, 'Source:'
              src = comboBox items:sources, alignmentX:0, actionPerformed: { setSource(sources[src.selectedIndex]) }
              separator()
              status = label alignmentX:0, " "
              vstrut height:5
              button text:'Run', actionPerformed: { scopeRun() }, alignmentX:0
              button text:'Single', actionPerformed: { scopeSingle() }, alignmentX:0
              button text:'Stop', actionPerformed: { scopeStop() }, alignmentX:0
              separator()
              label alignmentX:0, 'Scale:'
              vstrut height:5
              button text:'Default', actionPerformed: { zoomDefault() }, alignmentX:0
              button text:'Auto', actionPerformed: { zoomAuto() }, alignmentX:0
              button text:'+', actionPerformed: { zoom(0.8) }, alignmentX:0
              button text:'-', actionPerformed: { zoom(1.2) }, alignmentX:0
              vstrut height:80
            }
          }
        }
      }

      ////// setup chart
      def dataset = new XYSeriesCollection()
      // Both charts use this one dataset, so switching charts keeps the last trace until new data
      // arrives.
      data = new XYSeries("data")
      dataset.addSeries(data)
      chart1 = ChartFactory.createXYLineChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false)
      chart1.backgroundPaint = scopePanel.background
      def plot = chart1.plot
      plot.backgroundPaint = Color.white
      plot.domainGridlinePaint = Color.lightGray
      plot.rangeGridlinePaint = Color.lightGray
      // Automatic ranging is off, so the axes change only through explicit range calls.
      plot.domainAxis.autoRange = false
      plot.rangeAxis.autoRange = false
      chart2 = ChartFactory.createScatterPlot(null, null, null, dataset, PlotOrientation.VERTICAL, false, false, false)
      chart2.backgroundPaint = scopePanel.background
      chart2.plot.backgroundPaint = Color.white
      chart2.plot.domainGridlinePaint = Color.lightGray
      chart2.plot.rangeGridlinePaint = Color.lightGray
      chart2.plot.domainAxis.autoRange = false
      chart2.plot.rangeAxis.autoRange = false
      def renderer = chart2.getPlot().getRenderer()
      renderer.setSeriesShapesVisible(0, true)
      // Each constellation point is drawn as a 1x1 square.
      renderer.setSeriesShape(0, new Rectangle2D.Double(-0.5, -0.5, 1.0, 1.0))
      chart = chart1
      // processMessage swaps the chart inside this panel by assigning scope.chart.
      scope = new ChartPanel(chart)
      scopePanel.add(scope)

      ////// show window
      window.pack()
      updateStatus()
    }
  }

  private void cls() {
    output.length.times { output[it].text = ' ' }
    outputPos = 0
  }

  private void display(String s) {
    // A leading form feed clears the log before the rest is written.
    if (s.startsWith('\f')) {
      cls()
      s = s.substring(1)
    }
    // An empty string after the form feed writes nothing, but a whitespace-only string still takes
    // a row as a single space.
    if (s.length() == 0) return
    s = s.trim()
    // Lines are cut to 15 characters to fit the narrow column.
    if (s.length() > 15)
      s = s.substring(0, 15)
    else if (s.length() == 0)
      s = ' '
    if (outputPos < output.length) {
      output[outputPos++].text = s
    } else {
      // scroll lines up by one and write the new line at the bottom
      (output.length-1).times { output[it].text = output[it+1].text }
      // Groovy index -1 addresses the last label.
      output[-1].text = s
    }
  }

  private void scopeRun() {
    running = true
    single = false
    updateStatus()
  }

  private void scopeSingle() {
    running = true
    single = true
    updateStatus()
  }

  private void scopeStop() {
    running = false
    single = false
    updateStatus()
  }

  private void setSource(String name) {
    // Runs on the agent instead of the Swing thread; any failure is logged as a warning, and
    // autoscale and the trigger are then left unchanged.
    add new OneShotBehavior({
      try {
        phy.diag = name
        swing.edt {
          autoscale = true
          trigSet(Float.NEGATIVE_INFINITY)
        }
      } catch (Exception ex) {
        log.warning(ex.toString())
      }
    })
  }

  private void updateStatus() {
    def s = (running) ? (single ? 'Waiting...' : 'Running...') : 'Stopped'
    // For example, running with single set and progress 0 shows 'Waiting... /'.
    status.text = s + ' ' + progressMarkers[progress]
  }

  private void zoomDefault() {
    chart.plot.domainAxis.setRange(defDomainMin, defDomainMax)
    chart.plot.rangeAxis.setRange(defRangeMin, defRangeMax)
    chart.setNotify(true)
  }

  private void zoomAuto() {
    // The scatter plot fits both axes to its data; the line chart restores the trace's default
    // domain and fits only the range.
    if (chart == chart2)
      chart.plot.domainAxis.autoAdjustRange()
    else
      chart.plot.domainAxis.setRange(defDomainMin, defDomainMax)
    chart.plot.rangeAxis.autoAdjustRange()
    chart.setNotify(true)
  }

  private void zoom(float z) {
    def r = chart.plot.rangeAxis.range
    // Range.scale multiplies both bounds by z about zero, e.g. [-1,2] at 0.8 becomes [-0.8,1.6].
    chart.plot.rangeAxis.range = r.scale(r, z)
    // The domain is scaled only on the scatter plot.
    if (chart == chart2) {
      r = chart.plot.domainAxis.range
      chart.plot.domainAxis.range = r.scale(r, z)
    }
    chart.setNotify(true)
  }

  private void addData(float... x) {
    data.clear()
    for (int i = 0; i < x.length; i++)
      // Points are added without notification, and a single redraw is triggered after the loop.
      data.add(i, x[i], false)
    chart.setNotify(true)
  }

  private void addData(float[] x, float min, float max) {
    data.clear()
    for (int i = 0; i < x.length; i++)
      // Samples are spread evenly over [min,max]: min 0, max 1 and five samples give x = 0, 0.25,
      // 0.5, 0.75, 1.
      data.add(min + (((double)max-min)*i)/(x.length-1), x[i], false)
    chart.setNotify(true)
  }

  private void addData2(float... x) {
    data.clear()
    for (int i = 0; i < x.length; i+=2)
      // Consecutive values form one point: x[i] is the x coordinate, x[i+1] the y.
      data.add(x[i], x[i+1], false)
    chart.setNotify(true)
  }

  private void trigSet(float x) {
    trigger = x
    autotrig = false
    trig.text = String.format("%.6f", trigger)
    chart.plot.clearRangeMarkers()
    // A marker line is drawn only for a trigger that is not negative infinity.
    if (!(trigger <= 0 && Float.isInfinite(trigger)))
      chart.plot.addRangeMarker(new ValueMarker(trigger))
    chart.setNotify(true)
  }

  private void trigAuto() {
    autotrig = true
  }

  private void trigAdd(float x) {
    def r = chart.plot.rangeAxis.range
    // With a visible range [0,2], one + step adds 0.1; the result is clamped to the visible range,
    // so stepping from no trigger lands on the lower bound.
    float tv = trigger + x*r.length
    if (tv < r.lowerBound)
      tv = r.lowerBound
    if (tv > r.upperBound)
      tv = r.upperBound
    trigSet(tv)
  }

}
