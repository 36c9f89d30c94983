package org.zaldalor.yoda;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.Utils;

/**
 * This message displays diagnostics on the user interface.
 */
public class DiagnosticsNtf extends Message {

  /**
   * Fixed serial version, so changing the stored fields breaks compatibility with serialized older
   * messages.
   */
  private static final long serialVersionUID = 1L;

  ////////// message parameters

  protected float[] data = null;
  /**
   * When true, data holds real and imaginary parts alternately, so one sample takes two floats.
   */
  protected boolean cplx = false;
  /**
   * These -1 to 1 ranges apply until a setter runs. No setter checks that min is below max.
   */
  protected float ymin = -1, ymax = 1;
  protected float xmin = -1, xmax = 1;
  protected String text = null;

  ////////// message methods

  protected DiagnosticsNtf() {
    super(Performative.INFORM);
  }

  /**
   * Sets the data to plot.
   *
   * @param data data to be plotted. If {@link #isComplex()} returns true, the
   *             real and imaginary parts alternate.
   */
  public void setData(float[] data) {
    this.data = data;
  }

  /**
   * Gets the data to plot.
   *
   * @return data to be plotted.
   */
  public float[] getData() {
    return data;
  }

  /**
   * Gets the data length for real valued signals.
   *
   * @return length of the data.
   */
  public int getDataLength() {
    // A null array reports 0. The count is floats, not samples, so complex data has half this many
    // samples.
    if (data == null) return 0;
    return data.length;
  }

  /**
   * Specifies if data is complex valued.
   *
   * @param cplx true if {@link #getData()} is complex valued, i.e., real and
   *             imaginary parts in {@link #getData()} alternate.
   */
  public void setComplex(boolean cplx) {
    this.cplx = cplx;
  }

  /**
   * Checks if data is complex.
   *
   * @return true if {@link #getData()} is complex valued, i.e., real and
   *         imaginary parts in {@link #getData()} alternate.
   */
  public boolean isComplex() {
    return cplx;
  }

  /**
   * Sets the Y axis range (i.e. min and max values) for the plot.
   */
  public void setYRange(float min, float max) {
    ymin = min;
    ymax = max;
  }

  /**
   * Sets the Y axis minimum value for the plot.
   */
  public void setYMin(float value) {
    ymin = value;
  }

  /**
   * Sets the Y axis maximum value for the plot.
   */
  public void setYMax(float value) {
    ymax = value;
  }

  /**
   * Gets the Y axis minimum value for the plot.
   */
  public float getYMin() {
    return ymin;
  }

  /**
   * Gets the Y axis maximum value for the plot.
   */
  public float getYMax() {
    return ymax;
  }

  /**
   * Sets the X axis range (i.e. min and max values) for the plot.
   */
  public void setXRange(float min, float max) {
    xmin = min;
    xmax = max;
  }

  /**
   * Sets the X axis minimum value for the plot.
   */
  public void setXMin(float value) {
    xmin = value;
  }

  /**
   * Sets the X axis maximum value for the plot.
   */
  public void setXMax(float value) {
    xmax = value;
  }

  /**
   * Gets the X axis minimum value for the plot.
   */
  public float getXMin() {
    return xmin;
  }

  /**
   * Gets the X axis maximum value for the plot.
   */
  public float getXMax() {
    return xmax;
  }

  /**
   * Set diagnostics text.
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Get diagnostics text.
   */
  public String getText() {
    return text;
  }

  ////////// [internal methods]

  public String toString() {
    // Complex data is reported by sample count, e.g. 8 floats show as 4. Null data passes null
    // instead of a count.
    return Utils.formatMessage(this,
      new Object[]{
        cplx ? ":complex floats?" : ":floats?", data == null ? null : (cplx ? data.length/2 : data.length)
      }
    );
  }

}
