package org.zaldalor.yoda;

/**
 * This class specifies a packet preamble for an outgoing transmission request.
 */
public class Preamble {

  ////////// preamble types

  static final int HFM_UP   = 0x01;
  /**
   * toInitString switches on these codes. Any code it does not list is written as a user signal.
   */
  static final int HFM_DOWN = 0x02;
  static final int MSEQ     = 0x03;
  static final int USER     = 0x04;
  static final int JANUS    = 0x05;

  ////////// preamble parameters

  int type;
  /**
   * Samples per symbol. User signals always use 1, and factory methods default to 2 when it is
   * omitted.
   */
  int sps;
  /**
   * For user signals this is half the float count, e.g. 200 floats give 100.
   */
  int len;
  float fc;
  float[] signal;

  ////////// constructors

  /**
   * Create an empty preamble.
   */
  public Preamble() {
    // An empty preamble is a USER type with no signal. toInitString writes it as a no-argument
    // constructor call.
    type = USER;
    sps = 1;
    signal = null;
    len = 0;
    fc = 0;
  }

  /**
   * Create a custom preamble.
   */
  public Preamble(float[] signal) {
    // signal must not be null, because setSignal reads its length.
    setSignal(signal);
  }

  protected Preamble(int type, int sps, int len, float[] signal, float fc) {
    this.type = type;
    this.sps = sps;
    this.len = len;
    this.signal = signal;
    this.fc = fc;
  }

  ////////// static creators

  /**
   * Create an empty preamble.
   */
  public static Preamble none() {
    return new Preamble();
  }

  /**
   * Create an empty preamble.
   */
  public static Preamble getNone() {
    return new Preamble();
  }

  /**
   * Create a hyperbolic frequency modulated (HFM) up sweep preamble.
   * @param len length of the preamble
   */
  public static Preamble hfmUpSweep(int len) {
    // With no fc given, fc stays 0, and toInitString then omits it.
    return new Preamble(HFM_UP, 2, len, null, 0);
  }

  /**
   * Create a hyperbolic frequency modulated (HFM) up sweep preamble.
   * @param len length of the preamble
   * @param sps samples per symbol
   */
  public static Preamble hfmUpSweep(int len, int sps) {
    return new Preamble(HFM_UP, sps, len, null, 0);
  }

  /**
   * Create a hyperbolic frequency modulated (HFM) up sweep preamble.
   * @param len length of the preamble
   * @param sps samples per symbol
   * @param fc centre frequency of the preamble
   */
  public static Preamble hfmUpSweep(int len, int sps, float fc) {
    return new Preamble(HFM_UP, sps, len, null, fc);
  }

  /**
   * Create a hyperbolic frequency modulated (HFM) down sweep preamble.
   * @param len length of the preamble
   */
  public static Preamble hfmDownSweep(int len) {
    return new Preamble(HFM_DOWN, 2, len, null, 0);
  }

  /**
   * Create a hyperbolic frequency modulated (HFM) down sweep preamble.
   * @param len length of the preamble
   * @param sps samples per symbol
   */
  public static Preamble hfmDownSweep(int len, int sps) {
    return new Preamble(HFM_DOWN, sps, len, null, 0);
  }

  /**
   * Create a hyperbolic frequency modulated (HFM) down sweep preamble.
   * @param len length of the preamble
   * @param sps samples per symbol
   * @param fc centre frequency of the preamble
   */
  public static Preamble hfmDownSweep(int len, int sps, float fc) {
    return new Preamble(HFM_DOWN, sps, len, null, fc);
  }

  /**
   * Create an m-sequence (PN sequence) preamble.
   * @param len length of the preamble
   */
  public static Preamble mseq(int len) {
    return new Preamble(MSEQ, 2, len, null, 0);
  }

  /**
   * Create an m-sequence (PN sequence) preamble.
   * @param len length of the preamble
   * @param sps samples per symbol
   */
  public static Preamble mseq(int len, int sps) {
    return new Preamble(MSEQ, sps, len, null, 0);
  }

  /**
   * Create an m-sequence (PN sequence) preamble.
   * @param len length of the preamble
   * @param sps samples per symbol
   * @param fc centre frequency of the preamble
   */
  public static Preamble mseq(int len, int sps, float fc) {
    return new Preamble(MSEQ, sps, len, null, fc);
  }

  /**
   * Create a JANUS preamble.
   */
  public static Preamble janus() {
    // JANUS values are fixed here, and toInitString writes janus() with no arguments, so they are
    // not recorded there.
    return new Preamble(JANUS, 1, 2400, null, 0);
  }

  ////////// preamble methods

  /**
   * Set the user defined preamble signal.
   * @param signal the signal of the preamble
   */
  public void setSignal(float[] signal) {
    this.type = USER;
    this.sps = 1;
    this.signal = signal;
    len = signal.length/2;
  }

  /**
   * Get the user defined preamble signal.
   * @return the signal of the preamble or null if not defined
   */
  public float[] getSignal() {
    return signal;
  }

  @Override
  public String toString() {
    // Only len is shown, so two different signals of equal length print the same.
    return "(" + len + " samples)";
  }

  /**
   * Convert preamble to an object initialization string.
   *
   * @return object initialization string.
   */
  public String toInitString() {
    StringBuffer sb = new StringBuffer();
    // Builds an expression that recreates this preamble through the same factory method or
    // constructor.
    switch (type) {
      case HFM_UP:
        sb.append(getClass().getName());
        sb.append(".hfmUpSweep(");
        sb.append(len);
        sb.append(',');
        sb.append(sps);
        // An fc of 0 is left out, giving the two-argument form, e.g. hfmUpSweep(100,2).
        if (fc != 0) {
          sb.append(',');
          sb.append(fc);
        }
        sb.append(')');
        break;
      case HFM_DOWN:
        sb.append(getClass().getName());
        sb.append(".hfmDownSweep(");
        sb.append(len);
        sb.append(',');
        sb.append(sps);
        if (fc != 0) {
          sb.append(',');
          sb.append(fc);
        }
        sb.append(')');
        break;
      case MSEQ:
        sb.append(getClass().getName());
        sb.append(".mseq(");
        sb.append(len);
        sb.append(',');
        sb.append(sps);
        if (fc != 0) {
          sb.append(',');
          sb.append(fc);
        }
        sb.append(')');
        break;
      case JANUS:
        sb.append(getClass().getName());
        sb.append(".janus()");
        break;
      default:
        sb.append("new ");
        sb.append(getClass().getName());
        sb.append('(');
        // Without a signal this produces a constructor call with no arguments, which creates an
        // empty preamble.
        if (signal != null) {
          sb.append('[');
          for (int i = 0; i < signal.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(signal[i]);
          }
          sb.append("] as float[]");
        }
        sb.append(')');
        break;
    }
    return sb.toString();
  }

  public boolean equals(Preamble pre) {
    return pre.type == type && pre.sps == sps && pre.len == len && pre.fc == fc && (type != USER || java.util.Arrays.equals(pre.signal, signal));
  }

}
