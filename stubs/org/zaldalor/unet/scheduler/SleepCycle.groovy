// Stand-in for the agent framework (org.zaldalor.unet.scheduler): sleep cycles and the sleep
// schedule messages.
package org.zaldalor.unet.scheduler

import org.zaldalor.fjage.Message
import org.zaldalor.fjage.Performative
import org.zaldalor.fjage.param.Parameter

enum SchedulerParam implements Parameter { rtc }

/** Ordered by sleep time; a missing sleep time means now. */
class SleepCycle implements Comparable<SleepCycle>, Serializable {
  String cycleID
  Date sleepTime
  Date wakeupTime

  SleepCycle(String cycleID, Date sleepTime, Date wakeupTime) {
    this.cycleID = cycleID
    this.sleepTime = sleepTime
    this.wakeupTime = wakeupTime
  }

  /** Valid when at least one time is given, and a sleep comes before its wakeup. */
  boolean isValid() {
    if (sleepTime == null && wakeupTime == null) return false
    return sleepTime == null || wakeupTime == null || sleepTime.before(wakeupTime)
  }

  int compareTo(SleepCycle o) { Long.compare(sleepTime?.time ?: 0L, o.sleepTime?.time ?: 0L) }

  String toString() { "${cycleID}: ${sleepTime} -> ${wakeupTime}" }
}

class AddScheduledSleepReq extends Message {
  SleepCycle sleepCycle
  AddScheduledSleepReq() { super(Performative.REQUEST) }
}

class RemoveScheduledSleepReq extends Message {
  String cycleID
  RemoveScheduledSleepReq() { super(Performative.REQUEST) }
}

class GetSleepScheduleReq extends Message {
  GetSleepScheduleReq() { super(Performative.REQUEST) }
}

class SleepScheduleRsp extends Message {
  List<SleepCycle> schedule
  SleepScheduleRsp(Message req, List<SleepCycle> schedule) {
    super(req, Performative.INFORM)
    this.schedule = schedule
  }
}

class AboutToSleepNtf extends Message {
  long until
  AboutToSleepNtf() { super(Performative.INFORM) }
}

class WakeFromSleepNtf extends Message {
  WakeFromSleepNtf() { super(Performative.INFORM) }
}
