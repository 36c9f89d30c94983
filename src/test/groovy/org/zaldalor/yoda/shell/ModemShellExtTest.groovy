package org.zaldalor.yoda.shell

import org.junit.After
import org.junit.Before
import org.junit.Test
import org.zaldalor.fjage.shell.ShellCommandFailed

class ModemShellExtTest {
  File home

  @Before
  void makeHome() {
    home = File.createTempDir()
    new File(home, 'etc').mkdirs()
    System.setProperty('unet.home', home.path)
  }

  @After
  void dropHome() {
    System.clearProperty('unet.home')
    home.deleteDir()
  }

  @Test
  void staticIPStoresQueriesAndClears() {
    def f = new File(home, 'etc/static-ip.txt')
    assert ModemShellExt.staticIP() == 'none'
    assert ModemShellExt.staticIP('192.168.1.214') == 'OK'
    assert f.text == '192.168.1.214'
    assert ModemShellExt.staticIP() == '192.168.1.214'
    assert ModemShellExt.staticIP('none') == 'OK'
    assert !f.exists() && ModemShellExt.staticIP() == 'none'
    try {
      ModemShellExt.staticIP('192.168.1')
      assert false
    } catch (ShellCommandFailed ex) {
      assert ex.message == 'Bad IP address'
    }
    assert !f.exists()
  }
}
