package org.zaldalor.yoda

import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.junit.Test

/** Both boot scripts, started as the README starts them, in a temporary home holding home/etc. */
class StartTest {
  static final File base = new File(System.getProperty('project.basedir'))
  File home = File.createTempDir()
  Process proc

  @Before
  void makeHome() {
    new File(home, 'etc').mkdirs()
    new File(base, 'home/etc').eachFile { new File(home, "etc/${it.name}").text = it.text }
  }

  @After
  void stop() {
    proc?.destroyForcibly()?.waitFor()
    home.deleteDir()
  }

  private Process start(ProcessBuilder pb) {
    pb.redirectError(new File(home, 'stderr.txt'))
    proc = pb.start()
    Thread.startDaemon { if (!proc.waitFor(120, TimeUnit.SECONDS)) proc.destroyForcibly() }
    return proc
  }

  static int freePort() { new ServerSocket(0).withCloseable { it.localPort } }

  /** Types each command and checks the next line of output, then reboots the modem. */
  static void talk(OutputStream o, InputStream i, Map<String, String> answers) {
    def reader = new BufferedReader(new InputStreamReader(i))
    def writer = new PrintWriter(o, true)
    answers.each { cmd, answer ->
      writer.println(cmd)
      assert reader.readLine() ==~ answer
    }
    writer.println('reboot')
  }

  @Test
  void audioBootAnswersAtTheConsole() {
    def pb = new ProcessBuilder('sh', new File(base, 'unet').path, '-c', '-q', "--webport=${freePort()}", 'audio')
    pb.environment().UNET_HOME = home.path
    start(pb)
    talk(proc.outputStream, proc.inputStream, ['phy.carrierFrequency': '24000.0',
      'phy << new TxFrameReq(data: [1,2,3] as byte[])': 'Message:AGREE', 'help': '# modem - modem commands and parameters'])
    assert proc.waitFor(30, TimeUnit.SECONDS)
  }

  /** Starts the tegra boot after the given command prefix and talks to its TCP shell. */
  private void tegra(List<String> prefix, Map<String, String> answers) {
    int port = freePort()
    String cp = "${base}/target/classes:${new File(base, 'target/classpath.txt').text.trim()}"
    start(new ProcessBuilder((prefix + [System.getProperty('java.home') + '/bin/java', '-cp', cp, "-Djava.library.path=${base}/target/native",
      "-Dunet.home=${home}", "-Dyoda.tcp.port=${port}", "-Dyoda.webif.port=${freePort()}", 'org.zaldalor.yoda.shell.initrc'])*.toString()))
    Socket s = null
    for (int i = 0; i < 100 && s == null; i++) {
      try { s = new Socket('localhost', port) } catch (IOException ex) { Thread.sleep(300) }
    }
    s.withCloseable { talk(it.outputStream, it.inputStream, answers) }
    assert proc.waitFor(30, TimeUnit.SECONDS)
  }

  @Test
  void tegraBootAnswersOverTcpAfterPost() {
    tegra([], ['phy.post': '0', 'adc2': 'adc2', 'phy[1].frameLength': '16'])
  }

  /** A setting followed by a comment keeps its value; the Julia API server starts in the home folder. */
  @Test
  void tegraBootReadsCommentedSettingsAndStartsJulia() {
    def conf = new File(home, 'etc/modem.conf')
    conf.text = conf.text.replace('adc2Ch = 4\n', 'adc2Ch = 4  # second ADC channels\n')
    def junet = new File(home, 'julia/bin/JUnet')
    junet.parentFile.mkdirs()
    junet.text = '#!/bin/sh\necho "$@" > api.txt\n'
    junet.executable = true
    tegra([], ['adc2': 'adc2'])
    def api = new File(home, 'api.txt')
    assert TestModem.within(5000) { api.exists() } && api.text.trim() == '1100'
  }

  /** GPIO line 1 as sysfs files on a tmpfs over /sys/class, in a private mount namespace (root). */
  @Test
  void tegraBootDrivesGpioLines() {
    def conf = new File(home, 'etc/modem.conf')
    conf.text = conf.text.replace('[io]\n', '[io]\ngpio = 1,2\n')
    String dir = '/sys/class/gpio/gpio1'
    tegra(['unshare', '-m', 'sh', '-c', "mount -t tmpfs none /sys/class && mkdir -p ${dir} && echo in > ${dir}/direction && " +
      "echo 0 > ${dir}/value && exec \"\$@\"", 'sh'], [
      'help.contains("# gpio - access to general purpose IO")': 'true', 'gpio[2].enable = true; gpio[2].mode': 'disabled',
      'gpio[1].enable = true; gpio[1].mode = "out"; gpio[1].value = 1; gpio[1].mode': 'out',
      "new File('${dir}/value').text.trim()": '1', 'gpio[1].mode = "bidir"; gpio[1].mode': 'out',
      'gpio[1].mode = "in"; gpio[1].value = 0': 'ERROR: .*read-only.*', 'gpio[1].value': '1'])
  }
}
