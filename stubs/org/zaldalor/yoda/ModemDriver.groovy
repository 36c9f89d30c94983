// Stand-in for the modem's native driver (the DSP hardware behind Physical's native methods,
// reached through stubs/native/yoda_phy.c). One device per Physical agent: it holds the modem's
// parameters, starting from the key = value lines of the [phy] (modem) and [phy.N] (channel N)
// sections of the config file (a channel with janus = true starts with the JANUS preamble), keeps
// the preambles, and queues what Physical reads with msgrcv: a loopback modem that hears each
// transmission back, plus noise.
package org.zaldalor.yoda

import java.text.SimpleDateFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.zaldalor.unet.bb.RxBasebandSignalNtf
import org.zaldalor.unet.phy.TxFrameNtf
import org.zaldalor.unet.phy.TxFrameStartNtf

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
  private Timer timer = new Timer(true)
  private Map lastTx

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
    params.each { n, p -> if (p.janus) setJanusPreamble(n) }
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
    timer.cancel()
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
    timer.cancel()
    timer = new Timer(true)
    queue.removeIf { !it.is(END) }
    return 0
  }

  /**
   * Transmits a frame at txTime (µs, -1 for now), padded with zeros to the channel's frameLength,
   * as the channel's preamble followed by one BPSK sample per bit (1 as +1, 0 as -1, most
   * significant bit first), and hears it back.
   */
  int txFrame(int type, byte[] data, long txTime, boolean wakeup, long id) {
    if (!channel(type)) return fail("Bad frame type ${type}")
    data = Arrays.copyOf(data, Math.max(data.length, params[type].frameLength ?: 0))
    float[] bits = new float[2 * 8 * data.length]
    for (int i = 0; i < 8 * data.length; i++) bits[2 * i] = ((data[i >> 3] >> (7 - (i & 7))) & 1) ? 1f : -1f
    transmit(type, concat(preambleSignal(type), bits), txTime, id) { long t ->
      def rx = new RxDataNtf()
      rx.scheme = type
      rx.data = data
      rx.rxTime = t + (long) (1e6 * 8 * data.length / (params[type].dataRate ?: 1f))
      rx.bits = 8 * data.length
      rx.testFrame = params[type].test == true
      rx.rssi = level(params[-1].signalPowerLevel)
      rx.cfo = 0
      post(rx)
    }
  }

  /** Hard decisions on the LLRs (negative for 1), as a received frame of the given type. */
  int fecDecode(int type, float[] llr, long rxTime) {
    if (!channel(type)) return fail("Bad frame type ${type}")
    receive(type, llr.collect { it < 0 ? 1 : 0 }, rxTime < 0 ? now() : rxTime).llr = llr
    return 0
  }

  /** Transmits the preamble (if any) followed by the samples, at txTime (µs, -1 for now). */
  int txBasebandSignal(int preamble, float[] signal, float fc, float fs, long txTime, boolean wakeup, long id) {
    float[] pre = preamble > 0 ? preambleSignal(preamble) : new float[0]
    if (pre == null) return fail("Preamble ${preamble} not set")
    if (wakeup) pre = sweep(1, 1, params[-1].wakeuplen ?: 4800)
    transmit(0, concat(pre, signal), txTime, id) {}
  }

  /** Demodulates samples holding a frame as txFrame sends it (after the preamble), hard decisions. */
  int rxBasebandSignal(int preamble, float[] signal, float fc, float fs) {
    if (!channel(preamble)) return fail("Bad frame type ${preamble}")
    int skip = preambleSignal(preamble)?.length ?: 0
    def bits = []
    for (int i = skip; i < signal.length; i += 2) bits << (signal[i] > 0 ? 1 : 0)
    receive(preamble, bits, now())
    return 0
  }

  /**
   * Records length samples from start µs after now (negative looks back): noise at the noise level
   * plus the last transmission where it overlaps, heard at signalPowerLevel, all after the gain.
   */
  int record(int start, int length, int adc, long id) {
    float fs = params[-1].basebandRate
    long t = now() + start
    double a = Math.pow(10, level(params[-1].noise) / 20), s = Math.pow(10, level(params[-1].signalPowerLevel) / 20)
    def rnd = new Random()
    float[] x = new float[2 * length]
    for (int i = 0; i < 2 * length; i++) x[i] = (float) (a * rnd.nextGaussian() / Math.sqrt(2))
    if (lastTx) {
      int ofs = (int) Math.round((lastTx.time - t) * fs / 1e6) * 2
      for (int i = Math.max(0, -ofs); i < lastTx.signal.length && i + ofs < x.length; i++) x[i + ofs] += (float) (s * lastTx.signal[i])
    }
    double p = (0..<length).sum { x[2 * it] ** 2 + x[2 * it + 1] ** 2 } / length
    later((long) ((t - now()) / 1000 + 1000 * length / fs)) {
      def ntf = new RxBasebandSignalNtf(fc: params[-1].carrierFrequency, fs: fs, signal: x, rxTime: t, adc: adc,
        rssi: (float) (10 * Math.log10(p)))
      ntf.inReplyTo = id as String
      post(ntf)
      diagnostics(x)
    }
    return 0
  }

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

  private boolean channel(int type) { type >= 1 && type <= (params[-1]?.maxPreambleID ?: 0) }

  private float[] preambleSignal(int ndx) { ((Preamble) params[ndx]?.preamble)?.signal }

  private long now() { (System.nanoTime() - t0).intdiv(1000) }

  /** Received level in dB of what arrives at the given level, after the gain. */
  private float level(Number db) { (db ?: 0f) + (params[-1].gain ?: 0f) }

  private static float[] concat(float[] a, float[] b) {
    float[] x = new float[(a?.length ?: 0) + (b?.length ?: 0)]
    if (a) System.arraycopy(a, 0, x, 0, a.length)
    if (b) System.arraycopy(b, 0, x, x.length - b.length, b.length)
    return x
  }

  /** Sends the signal at txTime (now when negative), then reports it and runs heard(txTime). */
  private int transmit(int type, float[] signal, long txTime, long id, Closure heard) {
    later(txTime < 0 ? 0 : (long) ((txTime - now()) / 1000)) {
      long t = txTime < 0 ? now() : txTime
      lastTx = [time: t, signal: signal]
      def start = new TxFrameStartNtf(type: type, txTime: t)
      def done = new TxFrameNtf(type: type, txTime: t)
      start.inReplyTo = done.inReplyTo = id as String
      post(start)
      post(done)
      diagnostics(signal)
      heard(t)
    }
    return 0
  }

  /** Queues the bits (most significant first) of a frame of the given type as received. */
  private RxDataNtf receive(int type, List bits, long rxTime) {
    byte[] b = new byte[bits.size().intdiv(8)]
    for (int i = 0; i < 8 * b.length; i++) b[i >> 3] |= bits[i] << (7 - (i & 7))
    def rx = new RxDataNtf()
    rx.scheme = type
    rx.data = b
    rx.rxTime = rxTime
    rx.bits = 8 * b.length
    post(rx)
    return rx
  }

  /** While diag selects a source, shows the samples: as symbols for 'mod', else their magnitude. */
  private void diagnostics(float[] x) {
    String src = params[-1]?.diag
    if (!src || src == 'none') return
    def ntf = new DiagnosticsNtf()
    ntf.complex = src == 'mod'
    ntf.data = ntf.complex ? x : (0..<x.length.intdiv(2)).collect { (float) Math.hypot(x[2 * it], x[2 * it + 1]) } as float[]
    ntf.setXRange(0, ntf.dataLength)
    ntf.setYRange(ntf.complex ? -1.5f : 0f, (float) (1.5f * ((ntf.data as List).max() ?: 1f)))
    ntf.text = "${src}: ${ntf.dataLength} samples"
    post(ntf)
  }

  private void later(long ms, Closure c) {
    timer.runAfter((int) Math.max(0, ms)) {
      try {
        c()
      } catch (Exception ex) {
        log(1, ex.toString())
      }
    }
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
