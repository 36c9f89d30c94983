/*
 * Boots a soundcard modem by building a real-time master container named 'yoda' that holds a
 * node-info agent and a Physical agent, then attaching web content, web-socket shells and an
 * abnormal-termination manager. exec runs every step in a fixed order: setup script, platform
 * start, startup script, optional Julia, shell enabling, browser. User shells are created disabled
 * and enabled only after the 'init' agent has left the container, so nobody can type commands
 * while startup runs. A patched Logger.setLevel copies levels set on selected loggers to the
 * physical layer.
 */
package org.zaldalor.unet.boot

import java.awt.Desktop
import java.util.logging.Level
import java.util.logging.Logger

import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.RealTimePlatform
import org.zaldalor.fjage.connectors.WebServer
import org.zaldalor.fjage.connectors.WebSocketConnector
import org.zaldalor.fjage.remote.MasterContainer
import org.zaldalor.fjage.shell.ConsoleShell
import org.zaldalor.fjage.shell.GroovyScriptEngine
import org.zaldalor.fjage.shell.ShellAgent
import org.zaldalor.unet.AbnormalTerminationManager
import org.zaldalor.unet.nodeinfo.NodeInfo
import org.zaldalor.yoda.Physical

String usage() {
  return '''
To start soundcard modem:
  unet [options] audio
'''
}

// Reads the opts keys nif, api, webport, webip, console, julia, quiet and browser, and returns the
// result of desktop.browse or null.
def exec(String[] args, Map opts) {

  // set up home directory
  home = System.getProperty('unet.home') ?: '.'
  home = new File(home).getCanonicalFile()
  // Dev mode needs both source directories; it points the modem config, web roots and startup
  // script at the source tree instead of the installed paths.
  def devMode = new File(home, 'modems/yoda').isDirectory() && new File(home, 'webif').isDirectory()
  Desktop desktop = Desktop.isDesktopSupported() ? Desktop.desktop : null

  // create real-time platform
  platform = new RealTimePlatform()
  if (opts['nif'] != null) platform.networkInterface = opts['nif']
  container = new MasterContainer(platform, 'yoda', opts['api'])

  // create physical layer
  def phy = new Physical('yoda_phy_pa_' + System.properties['os.arch'], home,
    devMode ? 'modems/yoda/etc-pa/modem.conf' : 'etc/modem.conf')

  // add node information agent
  container.add 'node', new NodeInfo(1)
  container.add 'phy', phy

  // tweak log level to set physical layer log level when setting is turned on root, org, org.zaldalor, org.zaldalor.yoda or physical layer logger
  def oldSetLevel = Logger.metaClass.getMetaMethod('setLevel', [Level] as Class[])
  // Replaces setLevel on every Logger through the metaclass and calls the original first. Setting
  // 'org' to FINE, for example, also sets phy.logLevel to FINE and returns FINE, while any other
  // logger name returns null.
  Logger.metaClass.setLevel = { Level lvl ->
    oldSetLevel.invoke(delegate, lvl)
    if (delegate.name in ['', 'org', 'org.zaldalor', 'org.zaldalor.yoda', 'org.zaldalor.yoda.Physical']) {
      phy.logLevel = lvl
      return lvl
    }
    return null
  }

  // start console shell
  def shells = []
  // Each shell starts disabled and loads fshrc before the modem shell extension; with no conn it
  // uses a ConsoleShell built with no arguments.
  startShell = { name, conn = null ->
    def cs = conn ? new ConsoleShell(conn) : new ConsoleShell()
    def sh = new ShellAgent(cs, new GroovyScriptEngine())
    sh.enable(false)
    container.add name, sh
    sh.addInitrc(new File(home, 'etc/fshrc.groovy'))
    sh.addInitrc('cls://org.zaldalor.yoda.shell.ModemShellExt')
    return sh
  }

  // start web interface
  def websvr = WebServer.getInstance(opts['webport'], opts['webip'])
  websvr.add '/fjage', '/org/zaldalor/fjage/web'
  if (devMode) {
    websvr.add '/', new File(home, 'webif/src/main/resources/org/zaldalor/unet/web'), WebServer.NOCACHE
    websvr.add '/modem', new File(home, 'modems/yoda/src/main/resources/org/zaldalor/yoda/web'), WebServer.NOCACHE
    websvr.add '/dashboards', new File(home, 'webif/src/main/resources/dashboards'), WebServer.NOCACHE
  } else {
    websvr.add '/', '/org/zaldalor/unet/web', WebServer.NOCACHE
    websvr.add '/modem', '/org/zaldalor/yoda/web', WebServer.NOCACHE
    websvr.add '/dashboards', '/dashboards', WebServer.NOCACHE
  }
  websvr.add '/scripts', new File(home, 'scripts'), WebServer.NOCACHE
  websvr.add '/logs', new File(home, 'logs'), WebServer.NOCACHE
  // The master's web-socket connector on /ws and the shell socket use the same webport as the web
  // server.
  container.addConnector new WebSocketConnector(opts['webport'], '/ws', true, 100000000)
  shells << startShell('websh', new WebSocketConnector(opts['webport'], '/fjage/shell/ws'))

  // start interactive shell if needed
  if (opts['console']) shells << startShell('unetsh')

  // run setup script
  def setupScript = new File(home, "scripts/setup.groovy")
  // scripts/setup.groovy takes precedence; the etc fallback is passed to run without checking that
  // it exists.
  if (!setupScript.exists()) setupScript = new File(home, "etc/setup.groovy")
  run(setupScript)

  // add an abnormal termination manager to take action when an agent
  // terminates abnormally
  def atm = new AbnormalTerminationManager()
  // default action: respawn agent
  atm.setDefaultTerminationHandling(atm.RESPAWN)
  // termination of physical layer requires a reboot
  atm.setTerminationHandling('phy', atm.REBOOT)
  // other miscellaneous agents ... ignore
  atm.setTerminationHandling('post', atm.IGNORE)
  // start abnormal termination manager
  container.add 'atm', atm

  // start platform
  platform.start()

  // run initialization script in a shell and wait for completion
  def startupScript = new File(home, devMode ? 'modems/yoda/etc/startup.groovy' : 'etc/startup.groovy')
  if (startupScript.exists()) {
    def engine = new GroovyScriptEngine()
    engine.setVariable('home', home)
    // The startup script runs last, after fshrc and the extension, in a shell agent named 'init'.
    def initShell = new ShellAgent(engine, true)
    initShell.addInitrc(new File(home, 'etc/fshrc.groovy'))
    initShell.addInitrc('cls://org.zaldalor.yoda.shell.ModemShellExt')
    initShell.addInitrc(startupScript)
    container.add 'init', initShell
    def init = new AgentID('init')
    // Polls once a second and blocks exec until no agent named 'init' remains; if it never leaves,
    // exec never returns.
    while (container.containsAgent(init)) platform.delay(1000)
  }

  // handoff to Julia
  if (opts['julia']) {
    // These paths are relative to the working directory, not home, and the launched process is not
    // awaited.
    if (new File('julia/src/JUnet.jl').exists()) "julia --startup-file=no --project=julia julia/src/JUnet.jl ${opts['api']}".execute()
    else "julia/bin/JUnet ${opts['api']}".execute()
  }

  // enable shell only after init script has finished
  for (s in shells) s.enable(true)

  // print web address
  String url = "http://localhost:${opts['webport']}/"
  if (!opts['quiet']) println 'Modem web: ' + url

  // bring up browser if requested and no console is in use
  if (!opts['console'] && opts['browser'] && desktop) {
    return desktop.browse(new URI(url))
  }

  return null
}
