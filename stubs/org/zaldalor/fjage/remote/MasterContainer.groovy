// Stand-in for the agent framework (org.zaldalor.fjage.remote): the container that holds agents,
// delivers messages, keeps topic subscriptions and service registrations.
package org.zaldalor.fjage.remote

import org.zaldalor.fjage.Agent
import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.Message
import org.zaldalor.fjage.RealTimePlatform

class MasterContainer {
  final RealTimePlatform platform
  final String name
  final int port
  private final Map<String, Agent> agents = [:]
  private final Map<String, Set<Agent>> subscribers = [:]
  private final Map<String, List<String>> services = [:]
  final List connectors = []
  Closure terminationHandler

  MasterContainer(RealTimePlatform platform, String name, int port = 0) {
    this.platform = platform
    this.name = name
    this.port = port
    platform.containers << this
  }

  AgentID add(String name, Agent agent) {
    synchronized (agents) { agents[name] = agent }
    agent.init(name, this)
    if (platform.running) agent.start()
    return new AgentID(name)
  }

  boolean containsAgent(AgentID aid) { synchronized (agents) { agents.containsKey(aid.name) } }

  List<AgentID> getAgents() { synchronized (agents) { agents.keySet().collect { new AgentID(it) } } }

  Agent getAgent(AgentID aid) { synchronized (agents) { agents[aid.name] } }

  void addConnector(conn) { connectors << conn }

  void startAll() { snapshot().each { it.start() } }

  void shutdown() { snapshot().each { it.stop() } }

  private List<Agent> snapshot() { synchronized (agents) { return new ArrayList(agents.values()) } }

  /** Called by an agent whose thread has ended. */
  void removed(Agent agent) {
    synchronized (agents) { if (agents[agent.name].is(agent)) agents.remove(agent.name) }
    synchronized (subscribers) { subscribers.values()*.remove(agent) }
    synchronized (services) { services.values()*.remove(agent.name) }
  }

  void abnormalTermination(Agent agent, Throwable ex) { terminationHandler?.call(agent, ex) }

  void subscribe(String topic, Agent agent) {
    synchronized (subscribers) { subscribers.get(topic, [] as LinkedHashSet) << agent }
  }

  void register(String service, String agentName) {
    synchronized (services) { services.get(service, []) << agentName }
  }

  String agentForService(String service) {
    synchronized (services) { services[service]?.find() }
  }

  /** Delivers to the named agent, or to each subscriber of a topic. */
  void deliver(Message msg) {
    AgentID to = msg.recipient
    if (to == null) return
    if (to.topic) {
      List<Agent> subs
      synchronized (subscribers) { subs = new ArrayList(subscribers[to.name] ?: []) }
      subs.each { it.enqueue(msg) }
    } else getAgent(to)?.enqueue(msg)
  }
}

/** Records the enum types that may be sent as JSON strings. */
class EnumTypeAdapter {
  static final Set<Class> enabled = []
  static void enable(Class type) { enabled << type }
}
