package org.zaldalor.unet.boot

/**
 * Starts a boot script of this package: unet [options] script, e.g. unet -c audio. The options
 * become the opts map of the script's exec(args, opts); a bad command line prints its usage().
 */
class Launcher {

  static final Map FLAGS = ['-c': 'console', '--console': 'console', '-j': 'julia', '--julia': 'julia',
    '-q': 'quiet', '--quiet': 'quiet', '-b': 'browser', '--browser': 'browser']

  static final String OPTIONS = '''\
    |Options:
    |  -c, --console    interactive shell on the console
    |  -q, --quiet      do not print the web address
    |  -b, --browser    open the web interface in a browser
    |  -j, --julia      start the Julia API server
    |  --api=PORT       API port (default 1100)
    |  --webport=PORT   web port (default 8080)
    |  --webip=IP       web interface address (default 0.0.0.0)
    |  --nif=NAME       network interface
    |'''.stripMargin()

  static void main(String[] args) {
    Map opts = [nif: null, api: 1100, webport: 8080, webip: '0.0.0.0', console: false, julia: false, quiet: false, browser: false]
    Script boot = null
    boolean ok = args.length > 0
    try {
      if (ok) boot = (Script) Class.forName('org.zaldalor.unet.boot.' + args[-1]).newInstance()
      for (a in args.toList().subList(0, Math.max(0, args.length - 1))) {
        def kv = a =~ /^--(nif|api|webport|webip)=(.+)$/
        if (kv) opts[kv[0][1]] = kv[0][1] in ['api', 'webport'] ? kv[0][2] as int : kv[0][2]
        else if (FLAGS[a]) opts[FLAGS[a]] = true
        else ok = false
      }
    } catch (ClassNotFoundException | ClassCastException | NumberFormatException ex) {
      ok = false
    }
    if (!ok) {
      println((boot ? boot.usage() : '\nunet [options] script\n') + '\n' + OPTIONS)
      System.exit(1)
    }
    boot.exec(args, opts)
  }
}
