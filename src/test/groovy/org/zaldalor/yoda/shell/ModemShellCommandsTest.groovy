package org.zaldalor.yoda.shell

import org.junit.After
import org.junit.Test
import org.zaldalor.fjage.shell.GroovyScriptEngine
import org.zaldalor.fjage.shell.ShellAgent
import org.zaldalor.fjage.shell.ShellCommandFailed
import org.zaldalor.yoda.TestModem

/** ModemShellExt's commands typed in a shell of a running modem. */
class ModemShellCommandsTest {
  TestModem modem = new TestModem()
  ShellAgent shell = new ShellAgent(new GroovyScriptEngine(), false)

  @After
  void close() {
    System.clearProperty('unet.home')
    modem.close()
  }

  @Test
  void commandsInARunningModemShell() {
    System.setProperty('unet.home', modem.home.path)
    shell.addInitrc('cls://org.zaldalor.yoda.shell.ModemShellExt')
    modem.container.add 'shell', shell
    assert shell.exec('help').startsWith('# modem - modem commands and parameters')
    assert shell.exec('fan') == 'off'
    assert shell.exec('fan on') == 'OK' && shell.exec('fan') == 'on'
    assert shell.exec('fan off') == 'OK' && shell.exec('fan') == 'off'
    assert shell.exec('staticIP auto') == 'OK' && shell.exec('staticIP') == 'auto'
    assert shell.exec('staticIP none') == 'OK' && !new File(modem.home, 'etc/static-ip.txt').exists()
    assert shell.exec('probe').performative.name() == 'AGREE'
    assert shell.exec('wakeup 3, -20, 2, 10') == 'OK'
    assert shell.exec('ptail 4').readLines()*.replaceAll(/.*\|/, '') == [
      'Set signalPowerLevel = -20.0', 'Set signalPowerLevel = -18.0', 'Set signalPowerLevel = -16.0', 'Set signalPowerLevel = -10.0']
    assert shell.exec('phy.signalPowerLevel') == -10f
    assert shell.exec('wakeup 0') instanceof ShellCommandFailed
    shell.exec('reboot')
    assert TestModem.within(5000) { modem.container.agents*.name == ['user'] } && !modem.platform.running
  }
}
