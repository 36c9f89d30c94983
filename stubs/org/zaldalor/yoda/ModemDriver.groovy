// Stand-in for the modem's native driver (the DSP hardware behind Physical's native methods,
// reached through stubs/native/yoda_phy.c). One device per Physical agent: it holds the modem's
// parameters, starting from the key = value lines of the [phy] (modem) and [phy.N] (channel N)
// sections of the config file, keeps the preambles, and queues what Physical reads with msgrcv.
package org.zaldalor.yoda

import java.text.SimpleDateFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ModemDriver {

  private static final Map<Object, ModemDriver> devices = new WeakHashMap<>()

  /** Parameters the device reports but does not let the host change. */
  private static final Set<String> READ_ONLY = ['version', 'vendor', 'model', 'serial', 'supportsRTC',
    'battery', 'voltage', 'thermal', 'maxPreambleID', 'adcrate', 'dacrate', 'noise', 'valid',
    'dataRate', 'fecList', 'maxPowerLevel'] as Set

  private static final Object END = new Object()

  /** The device of a Physical agent. */
  static synchronized ModemDriver of(Object phy) { devices.computeIfAbsent(phy) { new ModemDriver() } }

  /** Parameter values by index (-1 for the modem, N for channel N), then by name. */
  final Map<Integer, Map<String, Object>> params = [:]
  int logLevel = 3
  String lastError = ''
  private File logFile
  private long t0
  private LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>()
  private CountDownLatch down = new CountDownLatch(1)

  int nativeInit(String logFilename, int logFileCount, String cfgFilename) {
    logFile = new File(logFilename)
    logFile.parentFile.mkdirs()
    def cfg = new File(cfgFilename)
    if (!cfg.isFile()) return fail("Config file ${cfgFilename} not found")
    params.clear()
    Integer ndx = null
    cfg.eachLine { String line ->
      line = line.trim()
      def sec = line =~ /^\[phy(?:\.(\d+))?\]$/
      if (sec) ndx = sec[0][1] ? sec[0][1] as int : -1
      else if (line.startsWith('[')) ndx = null
      else if (ndx != null && line.contains('=') && !line.startsWith('#')) {
        def (k, v) = line.split('=', 2)*.trim()
        params.get(ndx, [:])[k] = parse(k, v)
      }
    }
    queue = new LinkedBlockingQueue<>()
    down = new CountDownLatch(1)
    t0 = System.nanoTime()
    log(3, "Initialized from ${cfgFilename}")
    return 0
  }

  /** true/false, whole numbers as Integer, other numbers as Float, thermal as name:temp:limit list. */
  private static Object parse(String key, String v) {
    if (key == 'thermal') {
      def t = new Thermal()
      v.split(',').each {
        def (name, temp, limit) = it.trim().split(':')
        t.add(name, temp as float, limit as float)
      }
      return t
    }
    if (v in ['true', 'false']) return v == 'true'
    if (v.isInteger()) return v as Integer
    if (v.isFloat()) return v as Float
    return v
  }

  int nativeShutdown() {
    log(3, 'Shutdown')
    down.countDown()
    queue.put(END)
    return 0
  }

  int nativeLogLevel(int level) {
    logLevel = level
    log(3, "Log level ${level}")
    return 0
  }

  /** Sleeps until the given epoch time in ms, or until shutdown when it is 0. */
  int nativeSleep(long until) {
    log(3, "Sleep until ${until}")
    if (until == 0) down.await()
    else down.await(Math.max(0, until - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
    return 0
  }

  /** The next queued notification; null once the device is shut down. */
  Object msgrcv() {
    def q = queue
    def obj = q.take()
    if (obj.is(END)) {
      q.put(END)
      return null
    }
    return obj
  }

  /** Queues a notification for Physical. */
  protected void post(Object msg) {
    log(4, msg.toString())
    queue.put(msg)
  }

  boolean isNativeParamReadOnly(String name, int ndx) {
    name in READ_ONLY || !params[ndx]?.containsKey(name)
  }

  Object getNativeParam(String name, int ndx) {
    if (name == 'time' && ndx < 0) return (System.nanoTime() - t0).intdiv(1000) as Long
    return params[ndx]?.get(name)
  }

  /** Sets a writable parameter, keeping the number type it has; returns the value now held. */
  Object setNativeParam(String name, int ndx, Object value) {
    if (isNativeParamReadOnly(name, ndx)) {
      fail("Parameter ${name} is read-only")
      return getNativeParam(name, ndx)
    }
    def old = params[ndx][name]
    if (old instanceof Number && value instanceof Number) value = value.asType(old.getClass())
    params[ndx][name] = value
    log(3, "Set ${name}${ndx < 0 ? '' : '[' + ndx + ']'} = ${value}")
    return value
  }

  int clear() {
    queue.removeIf { !it.is(END) }
    return 0
  }

  int txFrame(int type, byte[] data, long txTime, boolean wakeup, long id) { fail('Not supported') }

  int fecDecode(int type, float[] llr, long rxTime) { fail('Not supported') }

  int txBasebandSignal(int preamble, float[] signal, float fc, float fs, long txTime, boolean wakeup, long id) { fail('Not supported') }

  int rxBasebandSignal(int preamble, float[] signal, float fc, float fs) { fail('Not supported') }

  int record(int start, int length, int adc, long id) { fail('Not supported') }

  /** A frequency sweep over the band fs/sps, upwards for sign 1 and downwards for -1. */
  int setHFMPreamble(int ndx, int sign, int sps, int len, float fc) {
    setPre(ndx, new Preamble(sign > 0 ? Preamble.HFM_UP : Preamble.HFM_DOWN, sps, len, sweep(sign, sps, len * sps), fc))
  }

  /** A maximal-length sequence of len chips of sps samples each. */
  int setMSeqPreamble(int ndx, int sps, int len, float fc) {
    float[] x = new float[2 * len * sps]
    int reg = 1
    for (int i = 0; i < len; i++) {
      int bit = ((reg >> 15) ^ (reg >> 13) ^ (reg >> 12) ^ (reg >> 10)) & 1
      reg = ((reg << 1) | bit) & 0xFFFF
      for (int j = 0; j < sps; j++) x[2 * (i * sps + j)] = bit ? 1f : -1f
    }
    setPre(ndx, new Preamble(Preamble.MSEQ, sps, len, x, fc))
  }

  int setPreamble(int ndx, float[] signal) { setPre(ndx, new Preamble(signal)) }

  int setJanusPreamble(int ndx) {
    def p = Preamble.janus()
    setPre(ndx, new Preamble(Preamble.JANUS, p.sps, p.len, sweep(1, 1, p.len), p.fc))
  }

  String getLastError() { lastError }

  private static float[] sweep(int sign, int sps, int n) {
    float[] x = new float[2 * n]
    for (int i = 0; i < n; i++) {
      double u = i / (double) n
      double ph = sign * Math.PI * n / sps * (u * u - u)
      x[2 * i] = (float) Math.cos(ph)
      x[2 * i + 1] = (float) Math.sin(ph)
    }
    return x
  }

  private int setPre(int ndx, Preamble p) {
    if (ndx < 1 || ndx > (params[-1]?.maxPreambleID ?: 0)) return fail("Bad preamble ID ${ndx}")
    params.get(ndx, [:]).preamble = p
    log(3, "Preamble ${ndx} = ${p}")
    return 0
  }

  private int fail(String msg) {
    lastError = msg
    log(2, msg)
    return -1
  }

  /** Appends to the driver's log file when the level is enabled (1 severe ... 5 all). */
  protected synchronized void log(int level, String msg) {
    if (level > logLevel || logFile == null) return
    def ts = new SimpleDateFormat('yyyy-MM-dd HH:mm:ss.SSS').format(new Date())
    logFile << "${ts}|${['', 'SEVERE', 'WARNING', 'INFO', 'FINE', 'ALL'][level]}|${msg}\n"
  }
}
