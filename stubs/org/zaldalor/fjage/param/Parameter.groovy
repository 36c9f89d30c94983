// Stand-in for the agent framework (org.zaldalor.fjage.param): parameters and the messages that
// read and write them.
package org.zaldalor.fjage.param

import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.Message
import org.zaldalor.fjage.Performative

/** A parameter key; its toString() is its name. */
interface Parameter {}

/** A parameter given by name only, matched by the agent against its parameter lists. */
class NamedParameter implements Parameter {
  final String name
  NamedParameter(String name) { this.name = name }
  String toString() { name }
  boolean equals(Object o) { o instanceof Parameter && o.toString() == name }
  int hashCode() { name.hashCode() }
}

class ParameterReq extends Message {
  int index = -1
  final List<Map> requests = []

  ParameterReq() { super(Performative.REQUEST) }
  ParameterReq(AgentID recipient) { super(recipient, Performative.REQUEST) }

  ParameterReq get(Parameter p) {
    requests << [param: p, set: false]
    return this
  }

  ParameterReq set(Parameter p, Object value) {
    requests << [param: p, value: value, set: true]
    return this
  }
}

class ParameterRsp extends Message {
  int index = -1
  final Map<String, Object> values = [:]

  ParameterRsp() { super(Performative.INFORM) }
  ParameterRsp(Message req) { super(req, Performative.INFORM) }

  Object get(Parameter p) { values[p.toString()] }
  void set(Parameter p, Object v) { values[p.toString()] = v }

  String toString() { values.collect { k, v -> "${k} = ${v}" }.join('\n') }
}
