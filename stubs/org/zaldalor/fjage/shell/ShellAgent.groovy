// Stand-in for the agent framework (org.zaldalor.fjage.shell): a Groovy shell agent, its script
// engine, shell extensions, and a console shell reading lines from a stream or a connector.
package org.zaldalor.fjage.shell

import java.util.concurrent.CompletableFuture
import org.codehaus.groovy.control.CompilerConfiguration
import org.codehaus.groovy.control.customizers.ImportCustomizer
import org.zaldalor.fjage.Agent
import org.zaldalor.fjage.AgentID
import org.zaldalor.fjage.OneShotBehavior

interface ShellExtension {}

interface ScriptEngine {
  Object getVariable(String name)
  void setVariable(String name, Object value)
  void importClasses(String spec)
}

class ShellCommandFailed extends RuntimeException {
  ShellCommandFailed(String msg) { super(msg) }
}

class GroovyScriptEngine implements ScriptEngine {
  final List<Class> extensions = []
  private final ImportCustomizer imports = new ImportCustomizer()
  private final Binding binding = new ShellBinding(this)
  private GroovyShell shell

  /** Commands see the framework's message and parameter classes without imports. */
  GroovyScriptEngine() {
    imports.addStarImports('org.zaldalor.fjage', 'org.zaldalor.fjage.param', 'org.zaldalor.unet', 'org.zaldalor.unet.bb',
      'org.zaldalor.unet.phy', 'org.zaldalor.unet.scheduler', 'org.zaldalor.unet.nodeinfo')
  }

  Object getVariable(String name) { binding.hasVariable(name) ? binding.getVariable(name) : null }
  void setVariable(String name, Object value) { binding.setVariable(name, value) }

  void importClasses(String spec) {
    if (spec.endsWith('.*')) imports.addStarImports(spec[0..-3])
    else imports.addImports(spec)
    shell = null
  }

  /** Makes a shell extension's static members usable as commands. */
  void addExtension(Class cls) {
    extensions << cls
    imports.addStaticStars(cls.name)
    shell = null
  }

  private GroovyShell getShell() {
    if (shell == null) {
      def cc = new CompilerConfiguration()
      cc.addCompilationCustomizers(imports)
      shell = new GroovyShell(getClass().classLoader, binding, cc)
    }
    return shell
  }

  Object eval(String cmd) { getShell().evaluate(cmd) }
  Object run(File f) { getShell().evaluate(f) }

  /** The help text of the loaded extensions. */
  String help() { extensions.findResults { it.__doc__ }.join('\n') }
}

/** Resolves names the script did not define: help, the shell's words, extension commands, then agents. */
class ShellBinding extends Binding {
  /** Words commands take as arguments, as in `fan on` or `staticIP none`. */
  private static final Map WORDS = [on: true, off: false, none: 'none']
  private final GroovyScriptEngine engine
  ShellBinding(GroovyScriptEngine engine) { this.engine = engine }

  Object getVariable(String name) {
    if (super.hasVariable(name)) return super.getVariable(name)
    if (name == 'help') return engine.help()
    if (WORDS.containsKey(name)) return WORDS[name]
    Class ext = engine.extensions.find { c -> c.methods.any { it.name == name && it.parameterCount == 0 } }
    if (ext) return ext."$name"()
    Agent agent = super.hasVariable('__agent__') ? super.getVariable('__agent__') : null
    def aid = new AgentID(name, false, agent)
    if (agent?.container?.containsAgent(aid)) return aid
    throw new MissingPropertyException(name, getClass())
  }
}

class ShellAgent extends Agent {
  final ScriptEngine engine
  private final shell
  private final boolean quit
  private final List initrcs = []
  private volatile boolean enabled = true

  ShellAgent(shell, ScriptEngine engine) {
    this.shell = shell
    this.engine = engine
    this.quit = false
  }

  /** Runs its initrc scripts and, with quit true, stops after them. */
  ShellAgent(ScriptEngine engine, boolean quit) {
    this.shell = null
    this.engine = engine
    this.quit = quit
  }

  void enable(boolean b) { enabled = b }
  boolean isEnabled() { enabled }

  void addInitrc(File f) { initrcs << f }
  void addInitrc(String s) { initrcs << s }

  @Override
  protected void startup() {
    engine.setVariable('__agent__', this)
    initrcs.each { runInitrc(it) }
    if (quit) stop()
    else shell?.start(this)
  }

  private void runInitrc(rc) {
    try {
      if (rc instanceof File) {
        if (rc.exists()) engine.run(rc)
        else log.info("No ${rc} found, skipped")
      } else if (rc.startsWith('cls://')) {
        Class cls = Class.forName(rc.substring(6), true, getClass().classLoader)
        if (cls.methods.any { it.name == '__init__' }) cls.__init__(engine)
        engine.addExtension(cls)
      }
    } catch (Throwable ex) {
      log.warning("initrc ${rc}: ${ex}")
    }
  }

  /** Runs a command on the agent's thread and returns its result, or the exception it threw. */
  Object exec(String cmd) {
    def f = new CompletableFuture()
    add(new OneShotBehavior({
      try {
        f.complete(engine.eval(cmd))
      } catch (Throwable ex) {
        f.complete(ex)
      }
    }))
    return f.get()
  }

  /** Text shown for a command's result. */
  static String format(Object rv) {
    if (rv == null) return null
    if (rv instanceof ShellCommandFailed) return 'ERROR: ' + rv.message
    if (rv instanceof Throwable) return 'ERROR: ' + rv.toString()
    return rv.toString()
  }
}

class ConsoleShell {
  private final connector

  /** Reads commands from standard input. */
  ConsoleShell() { connector = null }
  ConsoleShell(connector) { this.connector = connector }

  void start(ShellAgent agent) {
    if (connector) connector.serve { InputStream i, OutputStream o -> session(agent, i, o) }
    else {
      def t = new Thread({ session(agent, System.in, System.out) } as Runnable, agent.name + '-console')
      t.daemon = true
      t.start()
    }
  }

  /** Runs each line typed by the agent's shell once it is enabled, and prints the result. */
  static void session(ShellAgent agent, InputStream input, OutputStream output) {
    def out = new PrintStream(output, true)
    def reader = new BufferedReader(new InputStreamReader(input))
    String line
    while ((line = reader.readLine()) != null) {
      while (!agent.enabled && agent.active) Thread.sleep(100)
      if (!agent.active) break
      if (line.trim().isEmpty()) continue
      String s = ShellAgent.format(agent.exec(line))
      if (s != null) out.println(s)
    }
  }
}
