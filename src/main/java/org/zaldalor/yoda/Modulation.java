package org.zaldalor.yoda;

/**
 * This is a list of different modulation schemes that can be used.
 */
public class Modulation {

  /**
   * Modem does not do any modulation. Data is transported to and from modem
   * as baseband signals.
   */
  public static final String none = "none";

  /**
   * Loopback mode.
   */
  public static final String loopback = "loopback";

  /**
   * Orthogonal Frequency Division Multiplexing.
   */
  public static final String ofdm = "ofdm";

  /**
   * Frequency hopping binary frequency shift keying.
   */
  public static final String fhbfsk = "fhbfsk";
}
