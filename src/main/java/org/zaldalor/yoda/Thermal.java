/*
 * Collects named temperature readings, each with its own limit, and summarises them for display.
 * Readings enter only through add, which also raises the critical and near-critical flags. The
 * getters, isMoreThan and toString then read the map. The flags are set but never cleared, so they
 * reflect every reading added so far.
 */
package org.zaldalor.yoda;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Thermal parameter information box for displaying across user interfaces.
 */
public class Thermal {

  private class ThermalInfo {
    float temp, limit;
    ThermalInfo(float temp, float limit) {
      this.temp = temp;
      this.limit = limit;
    }
  }

  private Map<String,ThermalInfo> info =  new HashMap<String,ThermalInfo>();
  private boolean critical = false;
  private boolean nearCritical = false;

  private static final float TMARGIN = 5;

  /**
   * A reading with an existing name replaces the old one. For example, temp 77 with limit 80 sets
   * nearCritical, because 77 >= 75, but not critical.
   */
  void add(String name, float temp, float limit) {
    info.put(name, new ThermalInfo(temp, limit));
    if (temp >= limit)
      critical = true;
    if (temp >= limit-TMARGIN)
      nearCritical = true;
  }

  public Float getTemperature(String name) {
    ThermalInfo t = info.get(name);
    if (t == null) return null;
    return t.temp;
  }

  public Float getLimit(String name) {
    ThermalInfo t = info.get(name);
    if (t == null) return null;
    return t.limit;
  }

  public Set<String> getNames() {
    return info.keySet();
  }

  public boolean isNearCritical() {
    return nearCritical;
  }

  public boolean isCritical() {
    return critical;
  }

  /**
   * Checks if any of the temperatures are exceeding a given threshold.
   * @param threshold threshold in degree Celsius
   * @return true if any temperature exceed the threshold
   */
  public boolean isMoreThan(float threshold) {
    // The comparison is strict, so a reading exactly equal to the threshold does not count, and an
    // empty map returns false.
    for (Map.Entry<String,ThermalInfo> entry: info.entrySet()) {
      ThermalInfo t = entry.getValue();
      if (t.temp > threshold)
        return true;
    }
    return false;
  }

  public String toString() {
    // Map iteration order is unspecified, so the order of the names in the joined string can vary.
    if (info.size() == 0) return null;
    String s = "";
    ThermalInfo t = null;
    for (Map.Entry<String,ThermalInfo> entry: info.entrySet()) {
      t = entry.getValue();
      if (s.length() > 0) s += ", ";
      s += entry.getKey()+":"+new DecimalFormat("#.#").format(t.temp)+" C";
    }
    // With a single entry, the name and the one-decimal format built above are dropped, and the
    // raw float is shown instead.
    if (info.size() == 1) return Float.toString(t.temp)+" C";
    return "("+s+")";
  }

}
