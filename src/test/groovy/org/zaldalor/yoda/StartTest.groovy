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
      assert reader.readLine() == answer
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

  @Test
  void tegraBootAnswersOverTcpAfterPost() {
    int port = freePort()
    String cp = "${base}/target/classes:${new File(base, 'target/classpath.txt').text.trim()}"
    start(new ProcessBuilder(System.getProperty('java.home') + '/bin/java', '-cp', cp, "-Djava.library.path=${base}/target/native",
      "-Dunet.home=${home}", "-Dyoda.tcp.port=${port}", "-Dyoda.webif.port=${freePort()}", 'org.zaldalor.yoda.shell.initrc'))
    Socket s = null
    for (int i = 0; i < 100 && s == null; i++) {
      try { s = new Socket('localhost', port) } catch (IOException ex) { Thread.sleep(300) }
    }
    s.withCloseable { talk(it.outputStream, it.inputStream, ['phy.post': '0', 'adc2': 'adc2', 'phy[1].frameLength': '16']) }
    assert proc.waitFor(30, TimeUnit.SECONDS)
  }
}
