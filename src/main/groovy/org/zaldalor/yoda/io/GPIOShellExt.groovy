/*
 * Holds help text for the gpio parameter in a static __doc__ string for the shell to show.
 */
package org.zaldalor.yoda.io

import org.zaldalor.fjage.shell.ShellExtension

/**
 * Shell extension to add documentation to the gpio parameter
 */
class GPIOShellExt implements ShellExtension {
  /**
   * Examples index lines from 1, matching the agent shifting each index down by one before looking
   * up its line list.
   */
  public static String __doc__ = '''# gpio - access to general purpose IO on modem hardware\n
Examples:
 gpio[1]                        // access individual GPIO lines as indexed parameters
 gpio[1].enable = true          // enable specific GPIO line
 gpio[1].mode = "in"            // set the GPIO line as input
 gpio[1].value                  // read value of a GPIO line
 gpio[1].mode = "out"           // set the GPIO line as output
 gpio[1].value = 1              // set value of a GPIO line to 1
 gpio[1].value = 0              // set value of a GPIO line to 0\n
## Parameters:\n
### gpio[].enable - enable/disable a specific GPIO line
### gpio[].mode - set the GPIO line as input or output
### gpio[].value - get or set the value of the GPIO line
'''
}
