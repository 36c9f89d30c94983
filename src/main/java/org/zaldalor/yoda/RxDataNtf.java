package org.zaldalor.yoda;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.Utils;

/**
 * This message is a data notification message emitted when a frame has
 * been received.
 */
public class RxDataNtf extends Message {

  private static final long serialVersionUID = 1L;

  ////////// message parameters

  protected byte[] data;
  /**
   * Null when the receiver supplied no LLRs.
   */
  protected float[] llr;
  protected int scheme;
  /**
   * toString omits a time that is zero or negative.
   */
  protected long time;
  /**
   * Counts coded bits differing from those sent. The count is shown in toString only when bits is
   * positive.
   */
  protected int errors;
  protected int bits;
  protected boolean test;
  /**
   * NaN means not measured. Test it with Float.isNaN, because NaN never equals itself.
   */
  protected float rssi = Float.NaN;
  protected float cfo = Float.NaN;

  ////////// constructors

  /**
   * Creates a message to signal reception of data.
   */
  public RxDataNtf() {
    super(Performative.INFORM);
  }

  /**
   * Creates a message to signal reception of data.
   *
   * @param recipient recipient of the message.
   */
  public RxDataNtf(AgentID recipient) {
    // Addressed form of the notification. The no-argument constructor leaves the recipient unset.
    super(recipient, Performative.INFORM);
  }

  ////////// message methods

  /**
   * Gets the data received.
   *
   * @return data received.
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Gets the log-likelihood ratio (LLR) of the bits received.
   *
   * @return LLR for the bits, null if not available.
   */
  public float[] getLlr() {
    return llr;
  }

  /**
   * Sets the log-likelihood ratio (LLR) for the bits received.
   *
   * @param llr LLR for the bits received.
   */
  public void setLlr(float[] llr) {
    this.llr = llr;
  }

  /**
   * Sets the data received.
   *
   * @param data data received.
   */
  public void setData(byte[] data) {
    this.data = data;
  }

  /**
   * Gets the scheme (physical layer index) used for the received data.
   *
   * @return scheme (physical layer index) used for the received data.
   */
  public int getScheme() {
    return scheme;
  }

  /**
   * Sets the modulation scheme used for the received data.
   *
   * @param scheme modulation scheme used for the received data.
   */
  public void setScheme(int scheme) {
    this.scheme = scheme;
  }

  /**
   * Gets the reception time.
   *
   * @return reception time.
   */
  public long getRxTime() {
    return time;
  }

  /**
   * Sets the reception time.
   *
   * @param time reception time.
   */
  public void setRxTime(long time) {
    this.time = time;
  }

  /**
   * Gets the number of coded bits in received data decoded by the PHY.
   *
   * @return total number of coded bits in received data.
   */
  public int getBits() {
    return bits;
  }

  /**
   * Sets the total number of coded bits in received data.
   *
   * @param bits number of coded bits in data received.
   */
  public void setBits(int bits) {
    this.bits = bits;
  }

  /**
   * Gets the number of coded bits in the received data that are different from
   * those originally sent.
   *
   * @return number of bits in data received that are different from those
   *         originally sent.
   */
  public int getErrors() {
    return errors;
  }

  /**
   * Sets the number of bits in the received data that are different from
   * those originally sent.
   *
   * @param bits number of bits in data received that are different from those
   *             originally sent.
   */
  public void setErrors(int bits) {
    // The parameter is named bits, but this sets errors and leaves the bits field unchanged.
    errors = bits;
  }

  /**
   * Determines if the frame received was a test frame.
   *
   * @return true if the frame received was a test frame.
   */
  public boolean isTestFrame() {
    return test;
  }

  /**
   * Sets the test frame status of data received.
   *
   * @param test test frame status of data received
   */
  public void setTestFrame(boolean test) {
    this.test = test;
  }

  /**
   * Get the Received signal strength indicator (RSSI).
   */
  public float getRssi() {
    return rssi;
  }

  /**
   * Set the Received signal strength indicator (RSSI).
   */
  public void setRssi(float rssi) {
    this.rssi = rssi;
  }

  /**
   * Get the Carrier frequency offset (CFO).
   */
  public float getCfo() {
    return cfo;
  }

  /**
   * Set the Carrier frequency offset (CFO).
   */
  public void setCfo(float cfo) {
    this.cfo = cfo;
  }

  ////////// [internal methods]

  public String toString() {
    // ber reads errors over bits, e.g. 3 errors in 1000 bits shows "3/1000". The byte count is
    // left out for null or empty data.
    return Utils.formatMessage(this,
      new Object[]{
        "scheme:", scheme,
        "time:", time > 0 ? time : null,
        "rssi:", Utils.round(rssi, 1),
        "cfo:", Utils.round(cfo, 6),
        "ber:", bits > 0 ? errors+"/"+bits : null,
        ":bytes?", data == null || data.length == 0 ? null : data.length
      }
    );
  }

}
