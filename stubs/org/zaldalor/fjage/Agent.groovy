// Stand-in for the agent framework (org.zaldalor.fjage): agents with a thread each, behaviors,
// messages and agent IDs, written from what this project's files call.
package org.zaldalor.fjage

import java.util.logging.Level
import java.util.logging.Logger
import org.zaldalor.fjage.param.NamedParameter
import org.zaldalor.fjage.param.ParameterReq
import org.zaldalor.fjage.param.ParameterRsp
import org.zaldalor.fjage.remote.MasterContainer

enum Performative { REQUEST, AGREE, REFUSE, FAILURE, INFORM, NOT_UNDERSTOOD }

class AgentID implements Serializable {
  private final String name
  private final boolean topic
  private transient Agent owner

  AgentID(String name, boolean topic = false, Agent owner = null) {
    this.name = name
    this.topic = topic
    this.owner = owner
  }

  String getName() { name }
  boolean isTopic() { topic }
  Agent getOwner() { owner }

  /** Sends a request from the owning agent and returns the reply, or null on timeout. */
  Message request(Message msg, long timeout = 5000) {
    msg.recipient = this
    return owner.request(msg, timeout)
  }

  Message leftShift(Message msg) { request(msg) }

  /** In Groovy, agent.param reads a parameter of that agent. */
  Object getProperty(String p) {
    if (p in ['name', 'topic', 'owner', 'class', 'metaClass']) return metaClass.getProperty(this, p)
    return param(-1, p, null, false)
  }

  void setProperty(String p, Object v) { param(-1, p, v, true) }

  /** agent[i].param reads or writes an indexed parameter. */
  Object getAt(int ndx) { new IndexedAgentID(this, ndx) }

  Object param(int ndx, String p, Object v, boolean set) {
    def req = new ParameterReq(this)
    req.index = ndx
    if (set) req.set(new NamedParameter(p), v)
    else req.get(new NamedParameter(p))
    Message rsp = request(req, 5000)
    if (rsp == null) throw new RuntimeException("No response from ${name} for parameter ${p}")
    if (!(rsp instanceof ParameterRsp)) throw new RuntimeException("Parameter ${p}: ${rsp}")
    return rsp.get(new NamedParameter(p))
  }

  String toString() { topic ? '#' + name : name }
  boolean equals(Object o) { o instanceof AgentID && o.@name == name && o.@topic == topic }
  int hashCode() { name.hashCode() }
}

class IndexedAgentID {
  private final AgentID aid
  private final int ndx
  IndexedAgentID(AgentID aid, int ndx) { this.aid = aid; this.ndx = ndx }
  Object getProperty(String p) { aid.param(ndx, p, null, false) }
  void setProperty(String p, Object v) { aid.param(ndx, p, v, true) }
  String toString() { "${aid}[${ndx}]" }
}

class Message implements Serializable {
  String messageID = UUID.randomUUID().toString()
  Performative performative
  AgentID recipient
  AgentID sender
  String inReplyTo

  Message() {}
  Message(Performative p) { performative = p }
  Message(AgentID recipient, Performative p) { this.recipient = recipient; performative = p }
  /** A reply to msg, addressed to its sender. */
  Message(Message msg, Performative p) {
    performative = p
    recipient = msg.sender
    inReplyTo = msg.messageID
  }

  String toString() { "${getClass().simpleName}:${performative}" }
}

abstract class Behavior {
  protected Agent owner
  protected long due = 0
  protected long period = 0
  protected boolean finished = false

  void stop() {
    finished = true
    owner?.wake()
  }

  /** Called when added to a running agent: first due one period later. */
  protected void begin() { due = System.currentTimeMillis() + period }

  /** Runs when due; sets finished when the behavior is over. */
  protected abstract void step()
}

class OneShotBehavior extends Behavior {
  private Closure body
  OneShotBehavior() {}
  OneShotBehavior(Closure body) { this.body = body }
  void action() { body?.call() }
  protected void step() {
    finished = true
    action()
  }
}

class TickerBehavior extends Behavior {
  TickerBehavior(long period) { this.period = period }
  void onTick() {}
  protected void step() {
    due += period
    onTick()
  }
}

class WakerBehavior extends Behavior {
  WakerBehavior(long period) { this.period = period }
  void onWake() {}
  protected void step() {
    finished = true
    onWake()
  }
}

class Agent {
  protected Logger log = Logger.getLogger(getClass().name)
  protected String name
  protected MasterContainer container
  protected final List<Message> queue = []
  protected final List<Behavior> behaviors = []
  protected final List<Closure> waiters = []
  /** Named apart from the running flags that agents written on the framework keep. */
  protected volatile boolean active = false
  protected Thread thread

  protected void setup() {}
  protected void startup() {}
  protected void shutdown() {}

  String getName() { name }
  AgentID getAgentID() { new AgentID(name, false, this) }
  MasterContainer getContainer() { container }
  RealTimePlatform getPlatform() { container?.platform }
  boolean isActive() { active }

  void setLogLevel(Level level) { log.level = level }

  /** Called by the container when the agent is added. */
  void init(String name, MasterContainer container) {
    this.name = name
    this.container = container
    setup()
  }

  /** Starts the agent's thread; startup() runs on it, then behaviors and messages. */
  void start() {
    if (active) return
    active = true
    thread = new Thread({ runAgent() } as Runnable, name)
    thread.start()
  }

  protected void runAgent() {
    try {
      startup()
      synchronized (queue) { behaviors.each { it.begin() } }
      while (active) {
        Behavior b = null
        Message m = null
        synchronized (queue) {
          long now = System.currentTimeMillis()
          b = behaviors.find { !it.finished && it.due <= now }
          if (b == null) m = queue.find { x -> !waiters.any { it(x) } }
          if (m != null) queue.remove((Object) m)
          if (b == null && m == null) {
            def next = behaviors.findAll { !it.finished }*.due.min()
            queue.wait(next == null ? 0 : Math.max(1, next - now))
            continue
          }
        }
        if (b != null) {
          b.step()
          if (b.finished) synchronized (queue) { behaviors.remove((Object) b) }
        }
        if (m != null) handle(m)
      }
    } catch (Throwable ex) {
      log.severe("Agent ${name} terminated abnormally: ${ex}")
      active = false
      container?.abnormalTermination(this, ex)
    } finally {
      try { shutdown() } catch (Throwable ex) { log.warning(ex.toString()) }
      active = false
      container?.removed(this)
    }
  }

  /** Dispatches a message: requests are answered by processRequest, the rest go to processMessage. */
  protected void handle(Message msg) {
    if (msg.performative == Performative.REQUEST) {
      Message rsp
      try {
        rsp = processRequest(msg)
      } catch (Exception ex) {
        log.warning("${msg}: ${ex}")
        rsp = new Message(msg, Performative.FAILURE)
      }
      send(rsp ?: new Message(msg, Performative.NOT_UNDERSTOOD))
    } else processMessage(msg)
  }

  protected Message processRequest(Message msg) { null }
  protected void processMessage(Message msg) {}

  void add(Behavior b) {
    synchronized (queue) {
      b.owner = this
      if (active) b.begin()
      behaviors << b
      queue.notifyAll()
    }
  }

  void wake() { synchronized (queue) { queue.notifyAll() } }

  void stop() {
    active = false
    wake()
  }

  void delay(long ms) { Thread.sleep(ms) }

  /** Queues a message for this agent. */
  void enqueue(Message msg) {
    synchronized (queue) {
      queue << msg
      queue.notifyAll()
    }
  }

  void send(Message msg) {
    if (msg.sender == null) msg.sender = getAgentID()
    container.deliver(msg)
  }

  Message request(Message msg, long timeout = 1000) {
    Closure f = { Message m -> m.inReplyTo == msg.messageID }
    synchronized (queue) { waiters << f }
    try {
      send(msg)
      return receive(f, timeout)
    } finally {
      synchronized (queue) { waiters.remove((Object) f) }
    }
  }

  /** Waits for a message matching a closure or a message class, leaving others queued. */
  Message receive(Object filter = null, long timeout = 1000) {
    Closure f = filter instanceof Closure ? filter : filter instanceof Class ? { ((Class) filter).isInstance(it) } : { true }
    long end = System.currentTimeMillis() + timeout
    synchronized (queue) {
      waiters << f
      try {
        while (true) {
          Message m = queue.find { f(it) }
          if (m != null) {
            queue.remove((Object) m)
            return m
          }
          long w = end - System.currentTimeMillis()
          if (w <= 0) return null
          queue.wait(w)
        }
      } finally {
        waiters.remove((Object) f)
      }
    }
  }

  AgentID topic() { new AgentID(name + '__ntf', true, this) }
  AgentID topic(AgentID aid) { new AgentID(aid.name + '__ntf', true, this) }
  AgentID topic(AgentID aid, String sub) { new AgentID(aid.name + '__' + sub + '__ntf', true, this) }

  void subscribe(AgentID topic) { container.subscribe(topic.name, this) }

  void register(String service) { container.register(service, name) }

  AgentID agentForService(String service) {
    String n = container.agentForService(service)
    return n == null ? null : new AgentID(n, false, this)
  }
}

class RealTimePlatform {
  String networkInterface
  final List<MasterContainer> containers = []
  private boolean running = false

  String getBuildVersion() { getClass().package?.implementationVersion ?: 'stand-in' }
  boolean isRunning() { running }

  void start() {
    running = true
    containers.each { it.startAll() }
  }

  void shutdown() {
    running = false
    containers.each { it.shutdown() }
    org.zaldalor.fjage.connectors.WebServer.stopAll()
  }

  void delay(long ms) { Thread.sleep(ms) }
}
