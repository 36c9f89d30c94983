package org.zaldalor.yoda

import org.junit.Test

class ThermalTest {

  @Test
  void criticalAndNearCriticalRules() {
    def t = new Thermal()
    t.add('cpu', 64.9f, 70f)
    assert !t.nearCritical && !t.critical
    t.add('cpu', 65f, 70f)
    assert t.nearCritical && !t.critical
    t.add('pa', 70f, 70f)
    assert t.critical
    t.add('pa', 20f, 70f)
    assert t.critical && t.nearCritical
    assert t.isMoreThan(64.9f) && !t.isMoreThan(65f)
  }
}
