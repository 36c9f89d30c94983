package org.zaldalor.yoda.shell

import java.util.logging.Level
import java.util.logging.Logger

import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.RealTimePlatform
import org.zaldalor.fjage.connectors.WebServer
import org.zaldalor.fjage.connectors.WebSocketConnector
import org.zaldalor.fjage.persistence.Store
import org.zaldalor.fjage.remote.EnumTypeAdapter
import org.zaldalor.fjage.remote.MasterContainer
import org.zaldalor.fjage.shell.ConsoleShell
import org.zaldalor.fjage.shell.GroovyScriptEngine
import org.zaldalor.fjage.shell.ShellAgent
import org.zaldalor.unet.AbnormalTerminationManager
import org.zaldalor.unet.Capability
import org.zaldalor.unet.GroovyExtensions
import org.zaldalor.unet.nodeinfo.NodeInfo
import org.zaldalor.yoda.POST

home = System.getProperty('unet.home') ?: '.'
home = new File(home).getCanonicalFile()

EnumTypeAdapter.enable(Capability)
GroovyExtensions.enable()
Store.setRoot(new File(home, 'store'))
Store.setClassLoader(getClass().getClassLoader())

def jsonPort = 1100
def msgSize  = 100000000
def config   = System.properties.'yoda.config'   ?: 'tegra'
def nodeName = System.properties.'yoda.node.name' ?: 1
def tcpPort  = (System.properties.'yoda.tcp.port'  ?: 0) as int
def webifPort= (System.properties.'yoda.webif.port'?: 80) as int
def webifIP  = System.properties.'yoda.webif.ip'  ?: '0.0.0.0'

/***** initialize platform *****/

platform = new RealTimePlatform()
container = new MasterContainer(platform, 'yoda', jsonPort)
def phy = new org.zaldalor.yoda.Physical('yoda_phy_'+config, home, 'etc/modem.conf')
container.add 'node', new NodeInfo(nodeName)
container.add 'phy', phy

def mconf = parseIni(new File(home, 'etc/modem.conf').path)
if (mconf['io']) {
  if (mconf['io']['gpio']) {
    def gpios = mconf['io']['gpio'].split(',')?.collect { it as int }
    if (gpios) {
      container.add 'gpio', new org.zaldalor.yoda.io.GPIO(gpios)
    }
  }
}


// first try to read in adc2Ip, and use default if not present
if (mconf['phy'] && (mconf['phy']['adc2Id'] && mconf['phy']['adc2Ch'])) {
  try {
    def adc2Ch = mconf['phy']['adc2Ch'] as int
    def adc2Id = mconf['phy']['adc2Id']
    def adc2Fc = (mconf['phy']['fc'] as float) < 10000 ? 'LF' : 'MF'
    def adc2Ip = mconf['phy']['adc2Ip']
    if (adc2Ip == null) {
      adc2Ip = '192.168.0.192'
    }
    if (adc2Ch > 0 && adc2Id && adc2Id != '') {
      container.add 'adc2', new org.zaldalor.yoda.KeplerADC(adc2Fc, adc2Ch, adc2Id, adc2Ip)
    }
  } catch (ex) {
    Logger.getLogger(getClass().name).warning("Could not add adc2: ${ex}")
  }
}

// also apply log level changes of the root, org.zaldalor and yoda loggers to phy
def oldSetLevel = Logger.metaClass.getMetaMethod("setLevel", [Level] as Class[])
Logger.metaClass.setLevel = { Level lvl ->
  oldSetLevel.invoke(delegate, lvl)
  if (delegate.name in ['', 'org', 'org.zaldalor', 'org.zaldalor.yoda', 'org.zaldalor.yoda.Physical']) {
    phy.logLevel = lvl
    return lvl
  }
  return null
}

/***** start shells *****/

def shells = []
def websvr = WebServer.getInstance(webifPort, webifIP)
websvr.add '/fjage', '/org/zaldalor/fjage/web'
websvr.add '/', '/org/zaldalor/unet/web'
websvr.add '/modem', '/org/zaldalor/yoda/web'
websvr.add '/logs', new File(home, 'logs')
websvr.add '/dashboards', '/dashboards'
websvr.add '/scripts', new File(home, 'scripts')
container.addConnector(new WebSocketConnector(webifPort,'/ws',true,msgSize))
shells << startShell('websh', new WebSocketConnector(webifPort, '/fjage/shell/ws'))
if (tcpPort) shells << startShell('tcpsh', new org.zaldalor.fjage.connectors.TcpHubConnector(tcpPort,true))

def setupScript = new File(home, 'scripts/setup.groovy')
if (!setupScript.exists()) setupScript = new File(home, 'etc/setup.groovy')
run setupScript

/***** start POST *****/

def atm = new AbnormalTerminationManager()
atm.setDefaultTerminationHandling(atm.RESPAWN)
atm.setTerminationHandling('phy', atm.REBOOT)
atm.setTerminationHandling('post', atm.IGNORE)
container.add 'atm', atm
platform.start()
container.add 'post', new POST()
def post = new AgentID('post')
while (container.containsAgent(post)) platform.delay(1000)

/***** start user application layer, if present *****/

def startupScript = new File(home, 'etc/startup.groovy')
if (startupScript.exists()) {
  def engine = new GroovyScriptEngine()
  engine.setVariable('home', home)
  def initShell = new ShellAgent(engine, true)
  initShell.addInitrc(new File(home, 'etc/fshrc.groovy'))
  initShell.addInitrc('cls://org.zaldalor.yoda.shell.ModemShellExt')
  initShell.addInitrc(startupScript)
  container.add 'init', initShell
  def init = new AgentID('init')
  while (container.containsAgent(init)) platform.delay(1000)
}

/***** start Julia API server, if installed *****/

if (new File(home, 'julia').isDirectory()) {
  if (new File(home, 'julia/src/JUnet.jl').exists())
    "julia --startup-file=no --project=julia julia/src/JUnet.jl ${jsonPort}".execute(null as String[], home)
  else
    "julia/bin/JUnet ${jsonPort}".execute(null as String[], home)
}

/***** enable shells *****/

for (s in shells) s.enable(true)

def parseIni(String fname) {
  Map config = [:]
  String section = ''

  new File(fname).eachLine { line ->
    line.find( '\\[(.*)\\]' ) { full, sec ->
      section = sec
      config[ section ] = [:]
    }
    line.find( '\\s*(\\S+)\\s*=\\s*(.*?)\\s*(?:#|$)' ) { full, key, value ->
     config.get( section ).put( key, value )
    }
    config
  }
}

def startShell(name, conn = null) {
  def cs = conn ? new ConsoleShell(conn) : new ConsoleShell()
  def sh = new ShellAgent(cs, new GroovyScriptEngine())
  sh.enable(false)
  container.add name, sh
  sh.addInitrc(new File(home, 'etc/fshrc.groovy'))
  sh.addInitrc('cls://org.zaldalor.yoda.shell.ModemShellExt')
  if (container.getAgents().collect { it.name }.contains('gpio'))
    sh.addInitrc('cls://org.zaldalor.yoda.io.GPIOShellExt')
  return sh
}
