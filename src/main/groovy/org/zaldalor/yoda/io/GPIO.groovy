/*
 * Exposes a fixed list of sysfs GPIO line numbers as indexed agent parameters named enable, mode
 * and value. Enabling a line stores File handles for its direction and value files, and disabling
 * clears them. Reads and writes of mode and value go straight to those files. The private helpers
 * return a fallback ('disabled' or -1) instead of throwing. A value write needs the line to be
 * enabled and not set as input.
 */
package org.zaldalor.yoda.io

import org.zaldalor.fjage.param.Parameter
import org.zaldalor.unet.UnetAgent

/**
 * GPIO Agent - to access GPIO using sysfs (/sys/class/gpio).
 */
class GPIO extends UnetAgent {
  public static final String title = 'GPIO'
  public static final String description = 'Provides access to GPIO on modem hardware.'

  private static final String GPIO_PATH = '/sys/class/gpio'
  private static final String GPIO_DIR = '/direction'
  private static final String GPIO_VAL = '/value'
  private static final String GPIO_INPUT = 'in'
  private static final String GPIO_OUTPUT = 'out'
  private static final String GPIO_DISABLED = 'disabled'

  /**
   * The three arrays are parallel by position, and a non-null entry in valFiles or modeFiles marks
   * a line that was enabled; both start all null, so every line begins disabled.
   */
  private int[] lines
  private File[] modeFiles
  private File[] valFiles

  /**
   * Constructs a GPIO agent, with provided lines.
   */
  GPIO(int... gpios) {
    lines = gpios
    modeFiles = new File[lines.length]
    valFiles = new File[lines.length]
  }

  /**
   * Constructs a GPIO agent, with provided lines.
   */
  GPIO(ArrayList<Integer> gpios) {
    // toArray gives Integer objects, which the coercion to int[] unboxes.
    lines = gpios.toArray() as int[]
    modeFiles = new File[lines.length]
    valFiles = new File[lines.length]
  }

  @Override
  protected List<Parameter> getParameterList(int index) {
    return [
      GPIOParam.enable,
      GPIOParam.mode,
      GPIOParam.value,
    ]
  }

  @Override
  protected Boolean isReadOnly(Parameter p, int ndx) {
    // Parameter indexes are 1-based, so gpio[1] maps to lines[0]; out-of-range indexes give false
    // here and null in the getter and setter.
    ndx = ndx - 1
    if (ndx < 0 || ndx >= lines.length) return false
    if (p == GPIOParam.line) return true
    if (p == GPIOParam.value)
      // A disabled line reads mode as 'disabled', so value is read-only only while the direction
      // file says "in".
      return (getMode(ndx)==GPIO_INPUT)
    return false
  }

  @Override
  protected Object getParam(Parameter p, int ndx) {
    ndx = ndx - 1
    if (ndx < 0 || ndx >= lines.length) return null
    if (p == GPIOParam.line) return lines[ndx]
    if (p == GPIOParam.enable) return isEnabled(ndx)
    // Checking enabled first keeps disabled lines from touching sysfs and reports the 'disabled'
    // string for both mode and value.
    if (p == GPIOParam.mode) return (!isEnabled(ndx))?GPIO_DISABLED:getMode(ndx)
    if (p == GPIOParam.value) return (!isEnabled(ndx))?GPIO_DISABLED:getVal(ndx)
    return null
  }

  @Override
  protected Object setParam(Parameter p, int ndx, Object v) {
    ndx = ndx - 1
    if (ndx < 0 || ndx >= lines.length) return null
    if (p == GPIOParam.line) return lines[ndx]
    if (p == GPIOParam.enable) {
      try {
        boolean val = (Boolean)v
        boolean en = isEnabled(ndx)
        // Requesting the current state returns at once without rebuilding the File handles.
        if (val == en) return val
        // Only File objects are made here and nothing is written to sysfs, so enabling sticks only
        // if the kernel already shows the gpioN value file.
        valFiles[ndx] = (val) ? new File("${GPIO_PATH}/gpio${lines[ndx]}${GPIO_VAL}") : null
        modeFiles[ndx] = (val) ? new File("${GPIO_PATH}/gpio${lines[ndx]}${GPIO_DIR}") : null
        (val)?log.finest("Enabled GPIO ${lines[ndx]} : ${valFiles[ndx].getPath()} :: ${modeFiles[ndx].getPath()}"):log.finest("Disabled GPIO ${lines[ndx]}")
      } catch (Exception ex) {
        log.warning("Error setting enable ${v} on GPIO ${lines[ndx]} : ${ex.toString()}")
      }
      // Returns the state re-checked on the file system, so enabling a line whose value file is
      // absent answers false.
      return isEnabled(ndx)
    }
    if (p == GPIOParam.mode) {
      if (!isEnabled(ndx)) {
        log.warning("Trying to set mode of a disabled GPIO ${lines[ndx]}")
        return GPIO_DISABLED
      }
      try {
        String val = (String)v
        if (val == GPIO_INPUT || val == GPIO_OUTPUT) {
          log.finest("Set GPIO as ${val}")
          modeFiles[ndx].write(val)
        } else {
          log.warning("Unsupported value for GPIO mode ${v}")
        }
      } catch (Exception ex) {
        log.warning("Error setting mode ${v} on GPIO ${lines[ndx]} : ${ex.toString()}")
      }
      // Returns the direction re-read from the file, so the caller sees the effective mode even
      // after a rejected or failed write.
      return getMode(ndx)
    }
    if (p == GPIOParam.value) {
      if (!isEnabled(ndx)) {
        log.warning("Trying to set value of a disabled GPIO ${lines[ndx]}")
        return GPIO_DISABLED
      }
      if (getMode(ndx)==GPIO_INPUT) {
        log.warning("Trying to set a GPIO ${lines[ndx]} in INPUT mode")
        return getVal(ndx)
      }
      try {
        // A value that is not an Integer throws here and is logged by the catch below, leaving the
        // line unchanged.
        Integer val = (Integer)v
        if (val == 0 || val == 1){
          valFiles[ndx].write(val.toString())
          log.finest("Set GPIO as ${val}")
        } else {
          log.warning("Unsupported value for GPIO value ${v}")
        }
      } catch (Exception ex) {
        log.warning("Error setting value ${v} on GPIO ${lines[ndx]} : ${ex.toString()}")
      }
      return getVal(ndx)
    }
    return null
  }

  /** returns the mode of GPIO - in, out, or disabled */
  private String getMode(int ndx) {
    try {
      if (modeFiles[ndx] != null) {
        // trim strips the trailing newline that sysfs files end with.
        return modeFiles[ndx].getText().trim()
      }
    } catch (Exception ex) {
      log.warning("Error getting direction from GPIO ${lines[ndx]} : ${ex.toString()}")
    }
    return GPIO_DISABLED
  }

  /** returns the value of GPIO. -1 if disabled or on error, else 0 or 1 */
  private int getVal(int ndx) {
    try {
      if (valFiles[ndx] != null) {
        // Only the first character is parsed, so "1\n" gives 1.
        return Integer.parseInt(valFiles[ndx].getText().take(1))
      }
    } catch (Exception ex) {
      log.warning("Error getting value from GPIO ${lines[ndx]} : ${ex.toString()}")
    }
    return -1
  }

  /** Check if value file exists to check if GPIO is enabled */
  private boolean isEnabled(int ndx) {
    log.finest("Checking if enabled GPIO ${lines[ndx]} : ${valFiles[ndx]}")
    try {
      if (valFiles[ndx] != null) {
        // A stored handle alone is not enough; the value file must also exist.
        return valFiles[ndx].exists()
      }
    } catch (Exception ex) {
      log.warning("Error checking if ${lines[ndx]} is enabled : ${ex.toString()}")
    }
    return false
  }
}
