/*
 * Provides modem shell commands: rebooting, reading or setting a persisted static IP, switching
 * the cooling fan, sending a probe or a series of wakeup tones, and printing the end of the phy
 * log. The shell calls __init__ first, which stores its ScriptEngine in a per-thread slot; every
 * command reads that slot to reach the engine's '__agent__' variable or to resolve the
 * physical-layer agent through getModem. A command run on a thread where __init__ was never called
 * gets a null engine and fails on first use. The static IP and log commands work only on files
 * under the 'unet.home' directory, which defaults to the working directory.
 */
package org.zaldalor.yoda.shell

import org.zaldalor.fjage.Agent
import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.shell.ScriptEngine
import org.zaldalor.fjage.shell.ShellCommandFailed
import org.zaldalor.fjage.shell.ShellExtension
import org.zaldalor.unet.Services
import org.zaldalor.unet.ShellExtUtils
import org.zaldalor.unet.bb.TxBasebandSignalReq

/**
 * shell functions for modem diagnostics and status.
 */
class ModemShellExt implements ShellExtension {

  /**
   * Help text for the shell; the backslash after the opening quotes keeps a blank first line out,
   * and stripMargin removes each line's indentation up to and including the '|' margin.
   */
  public static String __doc__ = '''\
    |# modem - modem commands and parameters
    |
    |## Commands:
    |
    |### reboot - restart network stack
    |### probe - send a channel probe signal
    |
    |### staticIP - set static IP address
    |
    |Only applicable for modems with configurable IP address
    |
    |Examples:
    |  staticIP                       // check current static IP address
    |  staticIP '192.168.1.214'       // set static IP address
    |  staticIP none                  // remove static IP address
    |  staticIP auto                  // automatic static IP in 192.168.42.0/256
    |
    |### fan - cooling fan control
    |
    |Only applicable for modems equipped with a cooling fan
    |
    |Examples:
    |  fan on                // turn on cooling fan
    |  fan off               // turn off cooling fan
    |  fan                   // check if cooling fan is on
    |
    |### wakeup - send acoustic wakeup signal
    |
    |Examples:
    |  wakeup                        // send 10 wakeup tones at increasing power levels from -20 dB
    |  wakeup 20, -30                // send 20 wakeup tones at increasing power levels from -30 dB
    |  wakeup 5, -10, 1              // send 5 wakeup tones in steps of 1 dB starting from -10 dB
    |  wakeup 10, -20, 2, 3000       // send 10 wakeup tones at 3 second interval in steps of 2 dB starting from -20 dB
    |
    |### ptail - show the last few lines of the current phy log file
    |
    |Examples:
    |  ptail                       // show last 10 lines of the current phy log file
    |  ptail 20                    // show last 20 lines of the current phy log file
    |
    |## Parameters:
    |
    |### phy.vendor - modem vendor/make
    |### phy.model - modem model number
    |### phy.serial - modem serial number
    |### phy.post - power-on self-test error code (0 = success)
    |### phy.loopback - digital loopback enable
    |### phy.inhibit - detector inhibit length (samples)
    |### phy.fullduplex - full duplex mode enable
    |### phy.bpfilter - bandpass filter enable
    |### phy.isc - isotropic sign correlator enable
    |### phy.thermal - thermal information
    |### phy.fan - cooling fan enable
    |### phy.fanctl - cooling fan control threshold (deg C)
    |### phy.hpc - high-performance (low-drift) clock enable
    |### phy.voltage - power supply / battery voltage
    |### phy.poweramp - power-amplifier enable
    |### phy.standby -  power-amplifier auto-shutdown timeout (s)
    |
    |Power amplifier is shutdown automatically after the specified
    |idle time after the last transmission.
    |
    |A value of 0 shutsdown the power amplifier immediately after a
    |transmission, only if it was turned on automatically for that
    |transmission.
    |
    |A value of -1 disables auto-shutdown.
    |
    |Examples:
    |  phy.standby = 15      // shutdown poweramp after 15 s idle time
    |  phy.standby = -1      // disable auto-shutdown of poweramp
    |
    |### phy.mute - power amplifier mute
    |### phy.preamp - preamplifier enable
    |### phy.gain - preamplifier gain (dB)
    |### phy.noise - ambient noise level (dB)
    |### phy.wakeupdelay - delay between wakeup signal and frame (ms)
    |### phy.pbsblk - passband streaming block size (samples)
    |### phy.pbscnt - number of passband data blocks to stream
    |
    |Setting this parameter starts streaming of passband data for
    |a specified number of blocks. A value of 0 stops streaming.
    |A value of -1 enable streaming forever.
    |
    |Example:
    |  phy.pbscnt = 10       // stream 10 blocks of pasband data
    |
    |### phy.bbsblk - baseband streaming block size (samples)
    |### phy.bbscnt - number of baseband data blocks to stream
    |
    |Setting this parameter starts streaming of baseband data for
    |a specified number of blocks. A value of 0 stops streaming.
    |A value of -1 enable streaming forever.
    |
    |Example:
    |  phy.bbscnt = 10       // stream 10 blocks of baseband data
    |
    |### phy.npulses - number of pulses to send
    |
    |Each TxBasebandSignalReq transmission is repeated phy.npulses
    |number of times with a delay of phy.pulsedelay ms between them.
    |
    |### phy.pulsedelay - delay between pulses (ms)
    |
    |Each TxBasebandSignalReq transmission is repeated phy.npulses
    |number of times with a delay of phy.pulsedelay ms between them.
    |
    |### phy.adcrate - ADC sampling rate (Hz)
    |### phy.dacrate - DAC sampling rate (Hz)
    |### phy.downconvRatio - downconverter decimation factor
    |### phy.upconvRatio - upconverter interpolation factor
    |### phy.adc2rate - ADC2 sampling rate (Hz)
    |### phy.adc2channels - ADC2 channel count
    |### phy.adc2gain - ADC2 pre amplifier gain (dB)
    |
    |## Channel Parameters:
    |
    |### phy[].modulation - modulation type
    |
    |Examples:
    |  phy[1] = 'none'       // modulation disabled
    |  phy[1] = 'loopback'   // loopback mode
    |  phy[1] = 'fhbfsk'     // frequency-hopping binary FSK
    |  phy[1] = 'ofdm'       // coherent OFDM
    |
    |### phy[].preamble - preamble (see Preamble class)
    |
    |Examples:
    |
    |  // set 240-sample long hyperbolic up sweep
    |  phy[1].preamble = Preamble.hfmUpSweep(240)
    |
    |  // use 1023-chip m-sequence with 50% bandwidth
    |  phy[3].preamble = Preamble.mseq(1023,2)
    |
    |### phy[].threshold - preamble detection threshold (0-1)
    |### phy[].basebandRx - baseband signal reception enable
    |### phy[].basebandExtra - extra baseband signal to capture (samples)
    |### phy[].valid - channel parameter validity
    |### phy[].test - test packet reception enable
    |
    |When test mode is enables, a TxFrameReq causes a standard test frame
    |to be transmitted. Any reception is assumed to be a test frame, and
    |BER is computed for the frame.
    |
    |## Channel Parameters for FHBFSK Modulation:
    |
    |### phy[].fmin - lowest frequency bin (Hz)
    |### phy[].fstep - frequency bin spacing (Hz)
    |### phy[].hops - number of hops
    |### phy[].chiplen - number of chips per symbol
    |### phy[].tukey - tukey window enable
    |
    |## Channel Parameters for OFDM Modulation:
    |
    |### phy[].nc - number of carriers
    |### phy[].np - cyclic prefix length
    |### phy[].ns - cyclic suffix length
    |### phy[].nz - number of zero carriers (read-only)
    |### phy[].bw - usable bandwidth fraction (0-1)
    |### phy[].psk - PSK modulation order (2/4)
    |### phy[].blks - number of OFDM blocks (read-only)
    |### phy[].sync - sync signal length (baseband samples)
    |'''.stripMargin()

  /**
   * staticIP accepts exactly this string and writes it to the file in place of a dotted address.
   */
  public static final String auto = 'auto'

  /**
   * Held per thread, so a command only sees an engine that __init__ stored on the same thread; on
   * any other thread get() returns null.
   */
  private static final ThreadLocal<ScriptEngine> engine = new ThreadLocal<ScriptEngine>()

  //////// initialization

  static void __init__(ScriptEngine scriptEngine) {
    // Stored before anything else so later commands on this thread can reach the engine.
    engine.set(scriptEngine)
    // Makes the org.zaldalor.yoda classes usable in shell scripts without an explicit import.
    scriptEngine.importClasses('org.zaldalor.yoda.*')
  }

  //////// utility routines

  private static AgentID getModem() {
    // Resolves the agent offering the physical service through the engine; the result can be null,
    // so every caller checks it before use.
    ShellExtUtils.selectAgentID(engine.get(), Services.PHYSICAL, 'phy')
  }

  //////// custom toplevel commands

  static void reboot() {
    // If the engine has no '__agent__' variable the command quietly does nothing.
    Agent agent = engine.get().getVariable('__agent__')
    if (agent) {
      // Shuts down the whole platform the shell agent runs on, which stops every agent on it.
      agent.platform.shutdown()
    }
  }

  /**
   * One command with three modes chosen by addr: null queries, a clearing value removes the file,
   * and a dotted address or 'auto' writes it; anything else fails.
   */
  static String staticIP(def addr = null) {
    def home = System.getProperty('unet.home') ?: '.'
    // The canonical form resolves a relative home such as '.' against the working directory.
    home = new File(home).getCanonicalFile()
    def f = new File(home, 'etc/static-ip.txt')
    // Query mode returns the trimmed file contents, or 'none' when no file exists.
    if (addr == null) {
      if (f.exists())
        return f.text.trim()
      return 'none'
    }
    // Each of these values clears the setting; deleting a file that does not exist is skipped, so
    // clearing twice still returns 'OK'.
    if (addr == '' || addr == 0 || addr == 'none' || addr == false) {
      if (f.exists())
        f.delete()
      return 'OK'
    }
    if (addr ==~ /\d+\.\d+\.\d+\.\d+/ || addr == auto) {
      // Opening the stream truncates any existing file, so the new value replaces the old one.
      def os = new FileOutputStream(f)
      try {
        os.write(addr.bytes)
        os.flush()
        // Forces the bytes to disk before reporting success, so the value is stored even if power
        // is lost right after.
        os.getFD().sync()
      } finally {
        os.close()
      }
      return 'OK'
    }
    throw new ShellCommandFailed('Bad IP address')
  }

  /**
   * A null argument means a query; otherwise the given Boolean is written to the agent's fan
   * parameter.
   */
  static def fan(Boolean enable = null) {
    def phy = getModem()
    if (!phy)
      throw new ShellCommandFailed('Modem agent not found')
    if (enable == null)
      // Reading phy.fan asks the physical agent for its fan parameter; a falsy result is shown as
      // 'off'.
      return phy.fan ? 'on' : 'off'
    // Assigning the property sends the new value to the physical agent.
    phy.fan = enable
    return 'OK'
  }

  static def probe() {
    def phy = getModem()
    if (!phy)
      throw new ShellCommandFailed('Modem agent not found')
    // The signal is the list [1, 0] repeated 24000 times, giving 48000 values that alternate 1 and
    // 0; the << operator sends the request and returns the agent's reply.
    return phy << new TxBasebandSignalReq(preamble:3, signal:[1, 0]*24000 as float[])
  }

  /**
   * A count of 0 or a step that is not positive is rejected. A negative count passes the check,
   * but the loop never runs and 'OK' is returned. With the defaults, tone i is sent at -20 + 2*i
   * dB, giving -20, -18, ..., -2, each capped at maxPowerLevel.
   */
  static def wakeup(int count=10, float plvl0=-20, float step=2, int delay=3000) {
    Agent agent = engine.get().getVariable('__agent__')
    def phy = getModem()
    if (!agent || !phy)
      throw new ShellCommandFailed('Modem agent not found')
    if (count == 0)
      throw new ShellCommandFailed('Bad count value')
    if (step <= 0)
      throw new ShellCommandFailed('Bad step value')
    // Both values are read once before the loop; the cache lets the finally block put the level
    // back.
    def max = phy.maxPowerLevel
    def plvlcache = phy.signalPowerLevel
    try {
      for (int i = 0; i < count; i++) {
        float p = plvl0 + step*i
        // Caps every step at the modem's maximum; for example, with max -10 all tones from i = 5
        // onward go out at -10.
        phy.signalPowerLevel = Math.min(p, max)
        phy << new TxBasebandSignalReq(wakeup: true)
        // Blocks the shell agent between tones, so with the defaults the command takes about 10 ×
        // 3000 ms = 30 s.
        agent.delay(delay)
      }
      return 'OK'
    } finally {
      // restore the original power level
      phy.signalPowerLevel = plvlcache
    }
  }

  /**
   * Reads the whole current phy log into memory, then takes a slice from the end.
   */
  static def ptail(int n = 10) {
    def home = System.getProperty('unet.home') ?: '.'
    def baseDir = new File(home, 'logs')
    // readLines throws if the log file does not exist, so the command fails rather than returning
    // an empty result.
    String[] s = new File(baseDir, 'phy-log-0.txt').readLines()
    int m = s.size()-1
    // The start index is clamped at 0, so a file with no more than n lines is shown in full.
    int p = m >= n ? m-n+1 : 0
    // As the last expression, the joined string is the command's return value.
    s[p..m].join('\n')
  }

}
