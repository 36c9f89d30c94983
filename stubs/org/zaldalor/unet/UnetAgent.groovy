// Stand-in for the agent framework (org.zaldalor.unet): the parameter-serving agent base class,
// service names, common messages and PDU helpers, written from what this project's files call.
package org.zaldalor.unet

import org.zaldalor.fjage.Agent
import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.Message
import org.zaldalor.fjage.Performative
import org.zaldalor.fjage.param.NamedParameter
import org.zaldalor.fjage.param.Parameter
import org.zaldalor.fjage.param.ParameterRsp

interface Capability {}

class Services {
  public static final String NODE_INFO = 'org.zaldalor.unet.Services.NODE_INFO'
  public static final String PHYSICAL = 'org.zaldalor.unet.Services.PHYSICAL'
  public static final String DATAGRAM = 'org.zaldalor.unet.Services.DATAGRAM'
  public static final String BASEBAND = 'org.zaldalor.unet.Services.BASEBAND'
  public static final String SCHEDULER = 'org.zaldalor.unet.Services.SCHEDULER'
  public static final String ROUTING = 'org.zaldalor.unet.Services.ROUTING'
}

class UnetException extends RuntimeException {
  UnetException(String msg) { super(msg) }
}

class UnetAgent extends Agent {
  protected final Set<Capability> capabilities = []

  protected void addCapability(Capability c) { capabilities << c }

  protected Message trace(Message msg) { msg }

  protected List<Parameter> allOf(Class... enums) { enums.collectMany { it.values() as List } }

  protected List<Parameter> getParameterList() { null }
  protected List<Parameter> getParameterList(int ndx) { null }
  protected Boolean isReadOnly(Parameter p, int ndx) { null }
  protected Object getParam(Parameter p, int ndx) { null }
  protected Object setParam(Parameter p, int ndx, Object v) { null }

  @Override
  protected void handle(Message msg) {
    if (msg instanceof org.zaldalor.fjage.param.ParameterReq) send(processParameterReq(msg))
    else super.handle(msg)
  }

  /** A public bean method for a parameter, e.g. getMTU(int) for an indexed MTU read. */
  protected boolean hasBean(String method, int ndx, Object... args) {
    def a = ndx < 0 ? args : [ndx, *args] as Object[]
    metaClass.respondsTo(this, method, a).any { it.public }
  }

  protected Object callBean(String method, int ndx, Object... args) {
    ndx < 0 ? this."$method"(*args) : this."$method"(ndx, *args)
  }

  /**
   * Answers a parameter request: bean methods first, else getParam/setParam. A set is refused when
   * isReadOnly says true, or says null and no bean setter exists. A change is announced to the
   * agent's topic as a ParamChangeNtf.
   */
  protected Message processParameterReq(org.zaldalor.fjage.param.ParameterReq req) {
    int ndx = req.index
    List<Parameter> list = (ndx < 0 ? getParameterList() : getParameterList(ndx)) ?: []
    def rsp = new ParameterRsp(req)
    rsp.index = ndx
    def ntf = new ParamChangeNtf()
    def entries = req.requests ?: list.collect { [param: it, set: false] }
    for (e in entries) {
      Parameter p = list.find { it.toString() == e.param.toString() }
      String bean = e.param.toString().capitalize()
      if (p == null) {
        // not listed: only a bean method answers it; an unknown set is refused, a get gives null
        if (!e.set && hasBean('get' + bean, ndx)) rsp.set(e.param, callBean('get' + bean, ndx))
        else if (e.set && hasBean('set' + bean, ndx, e.value)) rsp.set(e.param, callBean('set' + bean, ndx, e.value))
        else if (e.set) return new RefuseRsp(req, "Unknown parameter ${e.param}")
        continue
      }
      if (e.set) {
        boolean setter = hasBean('set' + bean, ndx, e.value)
        Boolean ro = isReadOnly(p, ndx)
        if (ro || (ro == null && !setter)) return new RefuseRsp(req, "Parameter ${p} is read-only")
        def v = setter ? callBean('set' + bean, ndx, e.value) : setParam(p, ndx, e.value)
        // a void setter: the value now held is what the getter reads
        if (v == null && hasBean('get' + bean, ndx)) v = callBean('get' + bean, ndx)
        rsp.set(p, v)
        ntf.set(p, v)
      } else {
        rsp.set(p, hasBean('get' + bean, ndx) ? callBean('get' + bean, ndx) : getParam(p, ndx))
      }
    }
    if (ntf.values) {
      ntf.index = ndx
      ntf.recipient = topic()
      send(ntf)
    }
    return rsp
  }
}

class FailureNtf extends Message {
  String reason
  FailureNtf() { super(Performative.FAILURE) }
  FailureNtf(String reason) {
    super(Performative.FAILURE)
    this.reason = reason
  }
  FailureNtf(Message req, String reason) {
    super(req, Performative.FAILURE)
    this.reason = reason
  }
  String toString() { "FailureNtf[${reason}]" }
}

class RefuseRsp extends Message {
  String reason
  RefuseRsp(Message req, String reason) {
    super(req, Performative.REFUSE)
    this.reason = reason
  }
  String toString() { "RefuseRsp[${reason}]" }
}

class ClearReq extends Message {
  ClearReq() { super(Performative.REQUEST) }
}

class ParamChangeNtf extends Message {
  int index = -1
  final Map<String, Object> values = [:]
  ParamChangeNtf() { super(Performative.INFORM) }
  Object get(Parameter p) { values[p.toString()] }
  void set(Parameter p, Object v) { values[p.toString()] = v }
}

/** The request POST builds with no recipient; AgentID's << fills it in. */
class ParameterReq extends org.zaldalor.fjage.param.ParameterReq {}

enum DatagramParam implements Parameter { MTU, RTU, errorDetection, fecList }

class DatagramReq extends Message {
  byte[] data
  int to
  int protocol
  Boolean reliability
  DatagramReq() { super(Performative.REQUEST) }
  DatagramReq(AgentID recipient) { super(recipient, Performative.REQUEST) }
}

class DatagramNtf extends Message {
  byte[] data
  int from
  int to
  int protocol
  DatagramNtf() { super(Performative.INFORM) }
  String toString() { "${getClass().simpleName}[from:${from} to:${to} protocol:${protocol} (${data?.length ?: 0} bytes)]" }
}

class Utils {
  /** Formats a message with label/value pairs; null values are left out. */
  static String formatMessage(Message msg, Object[] pairs) {
    def s = []
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      def k = pairs[i].toString()
      def v = pairs[i + 1]
      if (v == null) continue
      s << (k.startsWith(':') ? "${v} ${k.substring(1).replace('?', '')}" : "${k}${v}")
    }
    return "${msg.getClass().simpleName}:${msg.performative}[${s.join(' ')}]"
  }

  static Number round(Number x, int digits) {
    double d = x.doubleValue()
    if (Double.isNaN(d) || Double.isInfinite(d)) return null
    double f = Math.pow(10, digits)
    return Math.round(d * f) / f
  }

  static String bytesToHexString(byte[] b) {
    b == null ? '' : b.collect { String.format('%02x', it & 0xff) }.join()
  }

  static void closeQuietly(Closeable c) {
    try { c?.close() } catch (IOException ex) { }
  }
}

/** Big-endian reader of a frame's bytes. */
class InputPDU implements Closeable {
  private final DataInputStream in
  InputPDU(byte[] b) { this.in = new DataInputStream(new ByteArrayInputStream(b)) }
  int read8u() { in.readUnsignedByte() }
  int read16u() { in.readUnsignedShort() }
  long read32u() { in.readInt() & 0xFFFFFFFFL }
  long read48u() { (((long) read16u()) << 32) | read32u() }
  void read(byte[] b) { in.readFully(b) }
  void close() { in.close() }
}

/** Big-endian writer of a frame's bytes. */
class OutputPDU implements Closeable {
  private final ByteArrayOutputStream buf
  private final DataOutputStream out
  OutputPDU(int size) {
    buf = new ByteArrayOutputStream(size)
    out = new DataOutputStream(buf)
  }
  void write8(int x) { out.writeByte(x) }
  void write16(int x) { out.writeShort(x) }
  void write32(long x) { out.writeInt((int) x) }
  void write48(long x) {
    write16((int) (x >> 32))
    write32(x)
  }
  void write(byte[] b) { out.write(b) }
  byte[] toByteArray() { buf.toByteArray() }
  void close() { out.close() }
}

/** Registers the framework's Groovy conveniences; none are needed beyond the Groovy defaults here. */
class GroovyExtensions {
  static boolean enabled = false
  static void enable() { enabled = true }
}

class ShellExtUtils {
  /** The agent for a service, else the agent of the given name, as seen from the shell's agent. */
  static AgentID selectAgentID(org.zaldalor.fjage.shell.ScriptEngine engine, String service, String name) {
    Agent agent = engine.getVariable('__agent__')
    if (agent == null) return null
    AgentID aid = agent.agentForService(service)
    if (aid != null) return aid
    aid = new AgentID(name, false, agent)
    return agent.container.containsAgent(aid) ? aid : null
  }
}

/** Acts when an agent's thread ends with an exception: respawn, reboot or ignore. */
class AbnormalTerminationManager extends Agent {
  static final int IGNORE = 0
  static final int RESPAWN = 1
  static final int REBOOT = 2
  int defaultTerminationHandling = IGNORE
  final Map<String, Integer> handling = [:]

  void setTerminationHandling(String agentName, int action) { handling[agentName] = action }

  @Override
  protected void setup() {
    container.terminationHandler = { Agent a, Throwable ex ->
      int action = handling.get(a.name, defaultTerminationHandling)
      log.warning("Agent ${a.name} terminated abnormally (${ex}), action ${action}")
      if (action == REBOOT) platform.shutdown()
      else if (action == RESPAWN) Thread.start { Thread.sleep(1000); container.add(a.name, a) }
    }
  }
}

/** Runs tests() once the agent starts, reports each test, and stops when auto is set. */
abstract class TestAgent extends Agent {
  boolean auto = false
  boolean pass = true
  final List<Map> results = []

  protected abstract void tests()

  @Override
  protected void startup() {
    add(new org.zaldalor.fjage.OneShotBehavior({
      try {
        tests()
      } catch (Throwable ex) {
        pass = false
        log.warning("Tests aborted: ${ex}")
      }
      log.info(pass ? 'All tests PASSED' : 'Some tests FAILED')
      if (auto) stop()
    }))
  }

  void group(String name, Closure c) {
    log.info("== ${name} ==")
    c()
  }

  /** Runs a test up to tries times until it has passed minPass times; a failed assert fails it. */
  void test(String name, Closure c, int minPass = 1, int tries = 1) {
    int passed = 0
    def rv = null
    for (int i = 0; i < tries && passed < minPass; i++) {
      try {
        rv = c()
        passed++
      } catch (Throwable ex) {
        rv = ex instanceof AssertionError ? ex.message.readLines()[0] : ex.toString()
      }
    }
    boolean ok = passed >= minPass
    if (!ok) pass = false
    results << [name: name, pass: ok, result: rv]
    if (ok) log.info("[PASS] ${name}: ${rv}")
    else log.warning("[FAIL] ${name}: ${rv}")
  }
}
