// Stand-in for the agent framework (org.zaldalor.unet.nodeinfo): the node information agent,
// answering the node's name, address, address size, location and mobility as parameters.
package org.zaldalor.unet.nodeinfo

import org.zaldalor.fjage.param.Parameter
import org.zaldalor.unet.Services
import org.zaldalor.unet.UnetAgent

enum NodeInfoParam implements Parameter { nodeName, address, addressSize, location, mobility }

class NodeInfo extends UnetAgent {
  String nodeName
  int address
  int addressSize = 8
  double[] location = [0, 0, 0] as double[]
  boolean mobility = false

  /** A numeric node name is also the node's address. */
  NodeInfo(nodeName) {
    this.nodeName = nodeName.toString()
    address = this.nodeName.isInteger() ? this.nodeName as int : (this.nodeName.hashCode() & 0xFF)
  }

  @Override
  protected void setup() { register(Services.NODE_INFO) }

  @Override
  protected List<Parameter> getParameterList() { allOf(NodeInfoParam) }
}
