package org.zaldalor.yoda;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Performative;
import org.zaldalor.unet.bb.BasebandSignal;

/**
 * This message is a baseband demodulation request, and typically sent to the
 * modem physical layer agent.
 */
public class RxBasebandSignalReq extends BasebandSignal {

  private static final long serialVersionUID = 1L;

  ////////// modulation defaults

  { channels = 1; preamble = 1; }

  ////////// constructors

  /**
   * Creates an receive signal request.
   */
  public RxBasebandSignalReq() {
    // The instance initializer runs right after this super call, so channels and preamble become 1
    // whatever the base constructor set.
    super(Performative.REQUEST);
  }

  /**
   * Creates an receive signal request.
   */
  public RxBasebandSignalReq(AgentID recipient) {
    super(recipient, Performative.REQUEST);
  }

}
