/*
 * Turns agent requests into calls on a native library and turns the native library's events back
 * into agent messages, so the agent acts as a frame, datagram, baseband and sleep-scheduling
 * layer. The constructor loads the library and resolves file paths. setup registers capabilities
 * and services. startup initialises the native side, loads any saved sleep schedule, reads node
 * details and starts the background tasks. processRequest checks each request, builds frame bytes
 * where needed and passes a pending ID to the native call. A receive thread turns native results
 * into notifications and uses that ID to route each one back to the original requester. The sleep
 * schedule is a priority queue whose head drives a single start timer and, when the platform has
 * an RTC, is mirrored to a file.
 */
package org.zaldalor.yoda;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.OneShotBehavior;
import org.zaldalor.fjage.Performative;
import org.zaldalor.fjage.TickerBehavior;
import org.zaldalor.fjage.WakerBehavior;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.fjage.param.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;
import org.zaldalor.unet.ClearReq;
import org.zaldalor.unet.DatagramNtf;
import org.zaldalor.unet.DatagramParam;
import org.zaldalor.unet.DatagramReq;
import org.zaldalor.unet.FailureNtf;
import org.zaldalor.unet.InputPDU;
import org.zaldalor.unet.OutputPDU;
import org.zaldalor.unet.ParamChangeNtf;
import org.zaldalor.unet.RefuseRsp;
import org.zaldalor.unet.Services;
import org.zaldalor.unet.UnetAgent;
import org.zaldalor.unet.UnetException;
import org.zaldalor.unet.Utils;
import org.zaldalor.unet.bb.BasebandCapability;
import org.zaldalor.unet.bb.BasebandParam;
import org.zaldalor.unet.bb.BasebandSignal;
import org.zaldalor.unet.bb.GetPreambleSignalReq;
import org.zaldalor.unet.bb.RecordBasebandSignalReq;
import org.zaldalor.unet.bb.RxBasebandSignalNtf;
import org.zaldalor.unet.bb.TxBasebandSignalReq;
import org.zaldalor.unet.nodeinfo.NodeInfoParam;
import org.zaldalor.unet.phy.BadFrameNtf;
import org.zaldalor.unet.phy.FecDecodeReq;
import org.zaldalor.unet.phy.PhysicalCapability;
import org.zaldalor.unet.phy.PhysicalChannelParam;
import org.zaldalor.unet.phy.PhysicalParam;
import org.zaldalor.unet.phy.RxFrameNtf;
import org.zaldalor.unet.phy.RxJanusFrameNtf;
import org.zaldalor.unet.phy.TxFrameNtf;
import org.zaldalor.unet.phy.TxFrameReq;
import org.zaldalor.unet.phy.TxFrameStartNtf;
import org.zaldalor.unet.phy.TxJanusFrameReq;
import org.zaldalor.unet.phy.TxRawFrameReq;
import org.zaldalor.unet.scheduler.AboutToSleepNtf;
import org.zaldalor.unet.scheduler.AddScheduledSleepReq;
import org.zaldalor.unet.scheduler.GetSleepScheduleReq;
import org.zaldalor.unet.scheduler.RemoveScheduledSleepReq;
import org.zaldalor.unet.scheduler.SchedulerParam;
import org.zaldalor.unet.scheduler.SleepCycle;
import org.zaldalor.unet.scheduler.SleepScheduleRsp;
import org.zaldalor.unet.scheduler.WakeFromSleepNtf;

/**
 * Software-defined physical layer agent, backed by a native library that
 * handles frame transmission/reception, baseband signals and sleep control.
 */
public class Physical extends UnetAgent {

  ///////////// meta-data

  public static final String title = "Physical layer";
  public static final String description = "Provides software-defined " +
    "physical layer communication services (including error detection & " +
    "correction).";
  public static final String DIAGNOSTICS = "diag";

  ///////////// parameters

  /** saved log filename */
  private String logFilename;

  /** configuration file path */
  private String cfgFilename;

  /** sleep schedule file path */
  private String sleepFilename;

  /** does the platform support the host RTC? */
  private boolean supportsRTC = false;

  /** POST status */
  private Integer post = null;

  ///////////// constructors

  /**
   * Creates a modem phy process.
   *
   * @param nativeLibName native library to load.
   * @param home directory from which to search for configuration files and
   *             binaries.
   * @param cfgFilename configuration resource.
   */
  public Physical(String nativeLibName, File home, String cfgFilename) {
    // Paths are made canonical against the home directory. An IOException during this is rethrown
    // as UnetException, so construction fails before any library is loaded.
    try {
      logFilename = new File(home, "logs/phy-log-0.txt").getCanonicalPath();
      this.cfgFilename = new File(home, cfgFilename).getCanonicalPath();
      sleepFilename = new File(home, "etc/sleep.txt").getCanonicalPath();
    } catch (IOException ex) {
      throw new UnetException(ex.getMessage());
    }
    // Loading happens before the modulation map is filled, so a missing library aborts the
    // constructor with the map still empty.
    loadLibrary(nativeLibName);
    // These keys are matched against the value a channel reports for ModemChannelParam.modulation,
    // so getParameterList(ndx) can add the matching parameter class.
    modParams.put("ofdm", OfdmParam.class);
    modParams.put("fhbfsk", FhbfskParam.class);
  }

  /**
   * nativeLibName is static, so the first name loaded is fixed for the whole JVM. Another instance
   * asking for the same name just calls System.loadLibrary again, while a different name is
   * refused before any load is tried.
   */
  private void loadLibrary(String name) {
    if (nativeLibName != null && !nativeLibName.equals(name)) throw new UnetException("Native library " + nativeLibName + " already loaded, too late to load another one!");
    nativeLibName = name;
    try {
      System.loadLibrary(name);
    } catch (java.lang.UnsatisfiedLinkError ex) {
      throw new UnetException("Native library " + nativeLibName + " not found : " +  ex.toString());
    }
  }

  /**
   * Shared by every instance. It stays null until the first successful or attempted load.
   */
  private static String nativeLibName = null;

  ///////////// agent life-cylce

  @Override
  protected void setup() {
    // notify receives general notifications, snoop receives datagrams addressed to other nodes,
    // and diag receives DiagnosticsNtf messages. The receive thread in startup picks among these
    // three.
    notify = topic();
    snoop = topic(getAgentID(), "snoop");
    diag = topic(getAgentID(), "diag");
    addCapability(PhysicalCapability.TIMESTAMPED_TX);
    addCapability(PhysicalCapability.TIMED_TX);
    addCapability(PhysicalCapability.JANUS);
    addCapability(PhysicalCapability.FEC_DECODING);
    addCapability(BasebandCapability.TIMED_BBTX);
    addCapability(BasebandCapability.TIMED_BBREC);
    // Registering these services lets other agents find this one through agentForService for any
    // of the four roles.
    register(Services.PHYSICAL);
    register(Services.DATAGRAM);
    register(Services.BASEBAND);
    register(Services.SCHEDULER);
  }

  @Override
  protected void startup() {

    // initialize native code
    int logFileCount = getLogFileCount();
    // Native initialisation must come first, because every later step reads native parameters. A
    // negative result stops the agent before any behavior or thread is started.
    if (nativeInit(logFilename, logFileCount, cfgFilename) < 0) {
      log.severe("Could not initialize yoda native code, aborting...");
      stop();
      return;
    }

    // load sleep schedule
    loadSleepSchedule();

    // get basic node information
    node = agentForService(Services.NODE_INFO);
    // Node info is required for the address, address size and location used in every frame header.
    // Without it the agent stops.
    if (node == null) {
      log.severe("Agent for service '" + Services.NODE_INFO + "' not found, aborting...");
      stop();
      return;
    }
    // Subscribing to the node topic is what delivers the ParamChangeNtf updates that
    // processMessage applies later.
    subscribe(topic(node));

    ParameterReq req = new ParameterReq(node);
    req.get(NodeInfoParam.address);
    req.get(NodeInfoParam.addressSize);
    req.get(NodeInfoParam.location);
    // This request blocks startup for up to 15 s. A null reply means timeout or no answer and
    // stops the agent.
    ParameterRsp rsp = (ParameterRsp) request(req, 15000);
    if (rsp == null) {
      log.severe("Could not get node details, aborting...");
      stop();
      return;
    }
    try {
      // Going through Number lets any numeric reply type work. A missing value throws on the cast
      // or the intValue call, and that throw lands in the catch below.
      myAddr = ((Number) rsp.get(NodeInfoParam.address)).intValue();
      addrSize = ((Number) rsp.get(NodeInfoParam.addressSize)).intValue();
      location = (double[]) rsp.get(NodeInfoParam.location);
    } catch (Exception ex) {
      log.warning(ex.toString());
      log.severe("Could not get node details, aborting...");
      stop();
      return;
    }
    // supportsRTC stays false unless the native side returns a Boolean. It decides whether sleep
    // schedule changes are written to the sleep file.
    Object rtc = getNativeParam("supportsRTC", -1);
    if (rtc instanceof Boolean) supportsRTC = (Boolean) rtc;

    // start pending request monitor
    add(new TickerBehavior(15000L) {
      @Override
      public void onTick() {
        // Runs every 15 s and fails requests older than PENDING_TIMEOUT (30 s). Because of the
        // tick spacing, a request can wait up to about 45 s before its FailureNtf is sent.
        cleanPending(false);
      }
    });

    // start monitors
    add(new TickerBehavior(MONITOR) {
      @Override
      public void onTick() {

        // check power status
        Object batt = getNativeParam("battery", -1);
        // Only a numeric battery reading is logged. Any other reply is ignored silently.
        if (batt instanceof Number)
          log.info("Battery: " + batt + " V");

        // check modem temperature
        Object thermal = getNativeParam("thermal", -1);
        Object fan = getNativeParam("fan", -1);
        // Both fan and temperature handling depend on the native "thermal" value being a Thermal
        // object. Otherwise this tick does nothing beyond the battery log.
        if (thermal instanceof Thermal) {
          Thermal t = (Thermal) thermal;
          // check fan status
          if (!(fan instanceof Boolean)) {
            log.warning("Could not get fan information");
          } else {
            boolean fanRunning = (Boolean) fan;
            // Two thresholds are used: on above fanctl, and off only once not above fanctl minus
            // THERMAL_HYSTERESIS (45 and 40 with the defaults). Between the two, neither branch
            // changes the fan state.
            if (t.isMoreThan(fanctl) && !fanRunning) {
              log.fine("Turning ON cooling fan");
              setNativeParam("fan", -1, true);
            }
            if (!t.isMoreThan(fanctl - THERMAL_HYSTERESIS) && fanRunning) {
              log.fine("Turning OFF cooling fan");
              setNativeParam("fan", -1, false);
            }
          }
          // The critical response calls goToSleep directly with a 15 minute "thermal" cycle. It
          // skips sleepSchedule, the clash check and persistence, and it blocks this ticker until
          // nativeSleep returns.
          if (t.isCritical()) {
            log.severe("Temperature [CRITICAL]: " + t.toString() + " - initiating countermeasures");
            Date now = new Date();
            Date until = new Date(now.getTime() + THERMAL_SLEEP);
            log.info("Putting CPU to sleep for 15 minute(s)");
            goToSleep(new SleepCycle("thermal", now, until));
          }
          // The warning and normal checks run after any thermal sleep above has returned. The
          // reading logged is therefore the one taken before sleeping.
          if (t.isNearCritical())
            log.warning("Temperature [WARNING]: " + t.toString());
          else
            log.info("Temperature [NORMAL]: " + t.toString());
        }
      }
    });

    // start message receive thread
    Thread t = new Thread(getName() + "-msgrcv") {
      @Override
      public void run() {
        log.info("RThread started");
        // msgrcv blocks for the next native event. A null return ends the loop and the thread.
        Object obj = msgrcv();
        while (obj != null) {
          // Raw received bytes are decoded first, so the routing below only ever sees RxFrameNtf,
          // RxJanusFrameNtf or BadFrameNtf for receptions.
          if (obj instanceof RxDataNtf) obj = createRxFrame((RxDataNtf) obj);
          if (obj instanceof TxFrameNtf) {
            TxFrameNtf tfn = (TxFrameNtf) obj;
            // A transmit notification with no positive txTime is replaced by
            // FailureNtf("Dropped"). It keeps the same inReplyTo, so the pending lookup below
            // still finds and removes the request.
            if (tfn.getTxTime() > 0) tfn.setLocation(location);
            else {
              String id = ((Message)obj).getInReplyTo();
              obj = new FailureNtf("Dropped");
              ((Message)obj).setInReplyTo(id);
            }
          }
          if (obj instanceof RxBasebandSignalNtf)
            ((RxBasebandSignalNtf) obj).setLocation(location);
          final Message msg = (Message) obj;
          // Non-datagram messages, and datagrams addressed to this node or to 0 (broadcast), go to
          // notify, or to diag for diagnostics. Datagrams for any other address go to snoop.
          if (!(msg instanceof DatagramNtf) || ((DatagramNtf) msg).getTo() == myAddr  || ((DatagramNtf) msg).getTo() == 0)
            if (msg instanceof DiagnosticsNtf)
              msg.setRecipient(diag);
            else
              msg.setRecipient(notify);
          else {
            msg.setRecipient(snoop);
          }
          // The native side echoes the decimal pending key given to txFrame, record or
          // txBasebandSignal. That key is swapped here for the original request's message ID.
          String id = msg.getInReplyTo();
          if (id != null) {
            try {
              long idv = Long.parseLong(id);
              // A TxFrameStartNtf leaves the pending entry in place for the later completion
              // notification and stays on its topic. Every other reply removes the entry and is
              // sent straight to the requester.
              Message req = getPending(idv, !(msg instanceof TxFrameStartNtf));
              if (req == null)
                log.warning("Request "+id+" not found in pending list");
              else {
                if (!(msg instanceof TxFrameStartNtf)) msg.setRecipient(req.getSender());
                msg.setInReplyTo(req.getMessageID());
              }
            } catch (NumberFormatException ex) {
              // A non-numeric inReplyTo is only logged. The message is still sent to the topic
              // chosen above.
              log.warning("Bad request ID: "+id);
            }
          }
          log.fine(obj.toString());
          // The send is handed to a OneShotBehavior so it runs on the agent's own thread instead
          // of this receiver thread.
          add(new OneShotBehavior() {
            @Override
            public void action() {
              send(trace(msg));
            }
          });
          obj = msgrcv();
        }
        log.info("RThread terminated");
      }
    };
    t.start();
  }

  private int getLogFileCount() {
    // 64 is the fallback log file count. Any failure in the reflective read below, or a first
    // handler that is not a FileHandler, keeps that value.
    int m = 64;
    Handler[] h = log.getParent().getHandlers();
    if (h.length > 0 && h[0] instanceof FileHandler)
      try {
        // Reads the private count field of the first parent handler through reflection. Every
        // Throwable from this is swallowed on purpose.
        Field field = h[0].getClass().getDeclaredField("count");
        field.setAccessible(true);
        m = (Integer)field.get(h[0]);
      } catch (Throwable e) {
      }
    return m;
  }

  @Override
  protected void shutdown() {
    // Native shutdown is the only cleanup done here. The receive thread ends once msgrcv returns
    // null.
    nativeShutdown();
  }

  @Override
  protected Message processRequest(Message msg) {
    if (msg instanceof RxBasebandSignalReq) {
      RxBasebandSignalReq m = (RxBasebandSignalReq)msg;
      // Baseband reception gets no pending ID, so any later native reply cannot be routed back to
      // this request through the pending map.
      return response(msg, rxBasebandSignal(m.getPreamble(), m.getSignal(), m.getFc(), m.getFs()));
    }
    if (msg instanceof TxBasebandSignalReq) {
      TxBasebandSignalReq m = (TxBasebandSignalReq) msg;
      // Only DAC 0 or 1 is accepted. Something must be sent: a preamble, a wakeup, or a non-empty
      // signal.
      if (m.getDac() != 0 && m.getDac() != 1)
        return new RefuseRsp(msg, "Invalid DAC");
      if (m.getPreamble() == 0 && !m.getWakeup() && (m.getSignal() == null || m.getSignal().length == 0))
        return new RefuseRsp(msg, "Nothing to transmit");

      // check transmit time
      long t = (m.getTxTime() != null) ? m.getTxTime() : -1;
      boolean wakeup = m.getWakeup();
      // Scheduled wakeup transmissions are refused here, just as they are for frames further down.
      if (t >= 0 && wakeup)
        return new RefuseRsp(msg, "Timed wakeup transmission not supported");
      // addPending runs before the native call, so the returned key is the one the native side
      // echoes in later replies. response turns 0 into AGREE, -1 into a REFUSE carrying the native
      // error text, and any other value into FAILURE.
      return response(msg, txBasebandSignal(m.getPreamble(), m.getSignal(), m.getFc(), m.getFs(), t, wakeup, addPending(msg)));
    }
    if (msg instanceof FecDecodeReq) {
      FecDecodeReq m = (FecDecodeReq) msg;

      float[] llr = m.getLlr();
      Long t = m.getRxTime();
      if (llr == null)
        return new RefuseRsp(msg, "Must provide LLR");
      // A missing receive time is passed as -1.
      return response(msg, fecDecode(m.getType(), llr, t == null ? -1 : t));
    }
    if (msg instanceof GetPreambleSignalReq) {
      int ndx = ((GetPreambleSignalReq) msg).getPreamble();
      // The native preamble parameter is indexed by preamble number rather than by channel. A null
      // result means no such preamble.
      Object p = getNativeParam("preamble", ndx);
      if (p == null) return new RefuseRsp(msg, "Bad preamble specification");
      Object fc = getNativeParam("carrierFrequency", -1);
      Object fs = getNativeParam("basebandRate", -1);
      if ((fc == null) || (fs == null) || (!(p instanceof Preamble)))
        return new FailureNtf(msg, "Unable to get preamble");
      BasebandSignal bb = new BasebandSignal(msg, Performative.INFORM);
      bb.setPreamble(ndx);
      bb.setFc((float) fc);
      bb.setFs((float) fs);
      bb.setSignal(((Preamble) p).getSignal());
      return bb;
    }
    if (msg instanceof DatagramReq) {
      // check reliability
      if (Boolean.TRUE.equals(((DatagramReq) msg).getReliability()))
        return new RefuseRsp(msg, "Reliability not supported");

      // check frame type
      long t0 = getPhyTime();
      // A plain DatagramReq uses frame type 2 with no timing, timestamp or wakeup. Only a
      // TxFrameReq can change these.
      int type = 2;
      long t = -1;
      boolean ts = false;
      boolean wakeup = false;
      if (msg instanceof TxFrameReq) {
        TxFrameReq tfreq = (TxFrameReq) msg;
        type = tfreq.getType();
        wakeup = tfreq.getWakeup();
        if (tfreq.getTxTime() != null) t = tfreq.getTxTime();
        if (tfreq.isTimestamped()) {
          if (tfreq.is16BitTS())
            return new RefuseRsp(msg, "16 bit timestamps not supported");
          // PHY time counts in units of 1/1000 ms, so the delay in ms is multiplied by 1000. With
          // the default 1000 ms and t0 = 5,000,000, the transmission is scheduled for 6,000,000.
          if (t < 0) t = t0 + timestampedTxDelay * 1000;
          ts = true;
        }
      }
      // The frame length reported for the type decides whether the type exists. It also sets how
      // much room composeTxPDU or composeJanusTxPDU has to work with.
      Integer frameLength = (Integer) getParam(PhysicalChannelParam.frameLength, type);
      if (frameLength == null)
        return new RefuseRsp(msg, "Invalid frame type");
      Boolean janus = (Boolean) getParam(PhysicalChannelParam.janus, type);
      if (janus == null) janus = false;

      // force TxJanusFrameReq on JANUS type frames
      if (janus && !(msg instanceof TxJanusFrameReq)) {
        // A JANUS channel always takes JANUS encoding, so the request is converted.
        msg = new TxJanusFrameReq((DatagramReq) msg);
      }

      // check TxJanusFrameReq if JANUS frame
      if (msg instanceof TxJanusFrameReq) {
        TxJanusFrameReq tfreq = (TxJanusFrameReq) msg;
        // A converted or explicit JANUS request is checked against the channel again. Timestamps,
        // protocols and unicast are all refused for JANUS frames.
        if (!janus)
          return new RefuseRsp(msg, "Frame type not configured for JANUS");
        if (ts)
          return new RefuseRsp(msg, "JANUS frames cannot be timestamped");
        if (tfreq.getProtocol() != 0)
          return new RefuseRsp(msg, "JANUS frames do not support protocols");
        if (tfreq.getTo() != 0)
          return new RefuseRsp(msg, "JANUS frames are always broadcast");
        // Each check requires the value to survive its mask unchanged. The class user ID must fit
        // 8 bits, the app type 6 bits, and the reservation must be at most 600.
        if (tfreq.getClassUserID() != (tfreq.getClassUserID() & 0xFF))
          return new RefuseRsp(msg, "Bad class user ID");
        if (tfreq.getAppType() != (tfreq.getAppType() & 0x3F))
          return new RefuseRsp(msg, "Bad application type");
        if (tfreq.getReservationDuration() > 600)
          return new RefuseRsp(msg, "Bad reservation duration");
        // sch counts the uses that would fill the scheduling slot: cargo beyond the 8-byte header,
        // a repeat interval, or a reservation. Only one use is allowed.
        int sch = 0;
        if (frameLength > 8) sch++;
        if (tfreq.getRepeatInterval() > 0) sch++;
        if (tfreq.getReservationDuration() > 0) sch++;
        if (sch > 1) return new RefuseRsp(msg, "");
        long adb = tfreq.getAppData();
        // With scheduling, the index is ORed in from bit 26 upward, so app data must fit 26 bits.
        // Without scheduling it must fit 34 bits.
        if (sch == 1 && adb != (adb & 0x3FFFFFFL))
          return new RefuseRsp(msg, "Bad application data");
        if (adb != (adb & 0x3FFFFFFFFL))
          return new RefuseRsp(msg, "Bad application data");
        // An unset mobility flag is taken from node info with a 1 s timeout. A failed or missing
        // reply is only logged and leaves the flag false.
        if (tfreq.getMobility() == null) {
          boolean mobility = false;
          ParameterReq req = new ParameterReq(node);
          req.get(NodeInfoParam.mobility);
          ParameterRsp rsp = (ParameterRsp) request(req, 1000);
          try {
            mobility = (Boolean) rsp.get(NodeInfoParam.mobility);
          } catch (Exception ex) {
            log.warning(ex.toString());
          }
          tfreq.setMobility(mobility);
        }
        if (tfreq.getCanForward() == null) {
          // canForward is filled in as true exactly when some agent provides the routing service.
          boolean routing = agentForService(Services.ROUTING) != null;
          tfreq.setCanForward(routing);
        }
      }

      // check transmit time
      if (t >= 0 && wakeup)
        return new RefuseRsp(msg, "Timed wakeup transmission not supported");

      // transmit frame
      byte[] buf = janus ?
        composeJanusTxPDU((TxJanusFrameReq) msg, frameLength) :
        composeTxPDU((DatagramReq) msg, ts ? t : -1, frameLength);
      // Either composer returns null when the payload does not fit the frame.
      if (buf == null)
        return new RefuseRsp(msg, "Data length exceeds frame capacity");
      // A scheduled time must not be earlier than the current PHY time, nor more than 15,000,000
      // units (15 s) after it. This check runs after the PDU is built, so a timestamped frame
      // already holds t.
      if ((t >= 0) && ((t < t0) || (t > t0 + 15000000)))
        return new RefuseRsp(msg, "Bad transmission time");
      return response(msg, txFrame(type, buf, t, wakeup, addPending(msg)));
    }
    if (msg instanceof TxRawFrameReq) {
      TxRawFrameReq m = (TxRawFrameReq) msg;

      // check transmit time
      long t = -1;
      // Raw frames skip header composition and the JANUS checks. Only the time window is enforced
      // before the data goes to txFrame unchanged.
      long t0 = getPhyTime();
      if (m.getTxTime() != null) t = m.getTxTime();
      if ((t >= 0) && ((t < t0) || (t > t0 + 15000000)))
        return new RefuseRsp(msg, "Bad transmission time");
      return response(msg, txFrame(m.getType(), m.getData(), t, m.getWakeup(), addPending(msg)));
    }
    if (msg instanceof ClearReq) {
      // The native clear result is returned at once. Failing every pending request with "Aborted"
      // is left to a behavior that runs afterwards.
      add(new OneShotBehavior() {
        @Override
        public void action() {
          cleanPending(true);
        }
      });
      return response(msg, clear());
    }
    if (msg instanceof RecordBasebandSignalReq) {
      RecordBasebandSignalReq m = (RecordBasebandSignalReq) msg;

      // check start and duration
      Long start = m.getRecTime();
      // A missing start means 0. A positive start is an absolute PHY time turned into an offset: a
      // request for 5,000,000 at PHY time 4,200,000 starts at 800,000. Zero or negative starts are
      // passed unchanged.
      if (start == null) start = 0l;
      else if (start > 0) {
        long t = getPhyTime();
        // getPhyTime returns 0 when the native time cannot be read, so no offset can be computed
        // and the request fails.
        if (t <= 0)
          return new Message(msg, Performative.FAILURE);
        start = start - t;
      }
      Integer len = m.getRecLength();
      // A missing length defaults to 64*1024.
      if (len == null) len = 64*1024;

      return response(msg, record((int) (long) start, len, m.getAdc(), addPending(msg)));
    }
    if (msg instanceof AddScheduledSleepReq) {
      AddScheduledSleepReq addReq = (AddScheduledSleepReq)msg;
      SleepCycle newSchedule = addReq.getSleepCycle();
      long now = System.currentTimeMillis();
      // With no wakeup time, the wake time counts as now, so the past-wakeup check below never
      // refuses an open-ended cycle.
      long wakeTime = newSchedule.getWakeupTime() != null ? newSchedule.getWakeupTime().getTime() : now;
      if (!newSchedule.isValid())
        return new RefuseRsp(msg, "Invalid schedule");
      // Validity is checked first, then overlap with queued cycles, then a wakeup time already in
      // the past.
      if (doesScheduleClash(newSchedule))
        return new RefuseRsp(msg, "Schedule clashes with previous schedules");
      if (wakeTime < now)
        return new RefuseRsp(msg, "Invalid wakeup time");

      log.fine("Adding sleep cycle: " + addReq.getSleepCycle());
      // The new cycle is compared by identity with peek, so the alarm is re-armed only when the
      // new cycle became the queue head.
      sleepSchedule.add(addReq.getSleepCycle());
      if (supportsRTC)
        persistSleepSchedule();
      if (sleepSchedule.peek() == addReq.getSleepCycle())
        setAlarmForNextSleep();                     // a new top element, so set alarm
      return new Message(msg, Performative.AGREE);
    }
    if (msg instanceof RemoveScheduledSleepReq)   {
      RemoveScheduledSleepReq removeReq = (RemoveScheduledSleepReq)msg;
      String cycleID = removeReq.getCycleID();
      // Only the first cycle whose ID matches, including a null ID, is removed. Returning inside
      // the loop means the iterator is never used after remove.
      for (SleepCycle s : sleepSchedule) {
        if (Objects.equals(s.getCycleID(), cycleID)) {
          log.fine("Removing sleep cycle id:" + cycleID);
          boolean head = sleepSchedule.peek() == s;
          sleepSchedule.remove(s);
          if (supportsRTC)
            persistSleepSchedule();
          // An armed start timer belongs to the head, so removing the head re-arms it for the next.
          if (head && currentSleepStartTimer != null) {
            currentSleepStartTimer.stop();
            currentSleepStartTimer = null;
            setAlarmForNextSleep();
          }
          return new Message(msg, Performative.AGREE);
        }
      }
      return new RefuseRsp(msg, "Schedule entry not found");
    }
    if (msg instanceof GetSleepScheduleReq) {
      // The copy follows PriorityQueue iteration order, which is not sorted. The reply is
      // therefore not guaranteed to be in sleep order.
      List<SleepCycle> sch = new ArrayList<SleepCycle>(sleepSchedule);
      return new SleepScheduleRsp(msg, sch);
    }
    return null;
  }

  @Override
  protected void processMessage(Message msg) {
    // Address, size and location changes from node info are applied live and reach headers built
    // afterwards. Each key is handled only if present in the notification.
    if (msg instanceof ParamChangeNtf) {
      ParamChangeNtf ntf = (ParamChangeNtf) msg;
      Object v = ntf.get(NodeInfoParam.address);
      if (v != null) myAddr = (int) v;
      v = ntf.get(NodeInfoParam.addressSize);
      if (v != null) addrSize = (int) v;
      v = ntf.get(NodeInfoParam.location);
      if (v != null) location = (double[]) v;
    }
  }

  ///////////// parameter access and list

  @Override
  protected List<Parameter> getParameterList() {
    return allOf(DatagramParam.class, PhysicalParam.class, BasebandParam.class, ModemParam.class, SchedulerParam.class);
  }

  @Override
  protected List<Parameter> getParameterList(int ndx) {
    // Valid channel indices run from 1 to the native maxPreambleID. Anything outside that range,
    // or a non-integer limit, gives no parameter list.
    Object obj = getNativeParam("maxPreambleID", -1);
    if (!(obj instanceof Integer))
      return null;
    int n = (int) obj;
    if (ndx < 1 || ndx > n)
      return null;

    // additional parameters based on modulation type
    Class<?> modParamClass = null;
    // Channels whose modulation has no entry in modParams get only the common channel parameters.
    String mod = (String) getParam(ModemChannelParam.modulation, ndx);
    if (mod != null)
      modParamClass = modParams.get(mod);
    if (modParamClass == null)
      return allOf(DatagramParam.class, PhysicalChannelParam.class, ModemChannelParam.class);
    return allOf(DatagramParam.class, PhysicalChannelParam.class, ModemChannelParam.class, modParamClass);
  }

  @Override
  protected Boolean isReadOnly(Parameter p, int ndx) {
    boolean b = isNativeParamReadOnly(p.toString(), ndx);
    if (!b) return false;
    return null;
  }

  @Override
  protected Object getParam(Parameter p, int ndx) {
    // Parameters are passed to the native side by their string name. Both reads and writes go
    // through it.
    return getNativeParam(p.toString(), ndx);
  }

  @Override
  protected Object setParam(Parameter p, int ndx, Object v) {
    return setNativeParam(p.toString(), ndx, v);
  }

  ///////////// datagram service parameters

  public Boolean getErrorDetection(int ndx) {
    // Index 0 and below are not channels and give null. Every channel reports error detection
    // because every decoded frame is checked against a CRC.
    if (ndx <= 0) return null;
    return true;
  }

  public List<String> getFecList(int ndx) {
    if (ndx <= 0) return null;
    List<String> list = new ArrayList<String>();
    Object rv = getNativeParam("fecList", ndx);
    // The native value is a comma-separated string. If it is missing or not a string, the result
    // is an empty list rather than null.
    if (!(rv instanceof String)) return list;
    String[] tokens = ((String) rv).split(",");
    Collections.addAll(list, tokens);
    return list;
  }

  public Integer getMTU() {
    // Channel 2 is also the frame type used for a plain DatagramReq in processRequest.
    return getMTU(2);
  }

  public Integer getRTU() {
    return getMTU(2);
  }

  public Integer getMTU(int ndx) {
    if (ndx <= 0) return null;
    Integer frameLength = (Integer) getParam(PhysicalChannelParam.frameLength, ndx);
    if (frameLength == null) return null;
    Boolean janus = (Boolean) getParam(PhysicalChannelParam.janus, ndx);
    if (janus == null) janus = false;
    int hdrlen;
    if (janus) hdrlen = 8;                   // we assume all JANUS is TxJanusFrameReq
    else {
      // With 8-bit addresses and frameLength 64, the header is 5 bytes and the MTU is 59. With
      // 16-bit addresses and frameLength 300, the header is 7, and 293 > 255 makes it 8, giving an
      // MTU of 292.
      hdrlen = 5;                            // CRC, src, dest, protocol and length
      if (addrSize == 16) hdrlen += 2;       // 1 byte more per address
      if (frameLength - hdrlen > 255) hdrlen++;  // 1 byte more for large frames
      if (frameLength < hdrlen) return 0;
    }
    // This does not count the 6 bytes composeTxPDU adds for a timestamp. A timestamped frame
    // therefore carries 6 bytes fewer than this value.
    int mtu = frameLength - hdrlen;
    return Math.max(mtu, 0);
  }

  public Integer getRTU(int ndx) {
    return getMTU(ndx);
  }

  ///////////// other parameters

  /**
   * Set preamble for a modem channel.
   *
   * @param ndx datagram channel index.
   * @param pre preamble specification
   * @return preamble currently set for the channel.
   */
  public Object setPreamble(int ndx, Preamble pre) {
    int rv = 0;
    // Each preamble type goes to its own native setter, and HFM up or down is chosen by the sign
    // argument. An unknown type leaves rv at 0, so only the type warning is logged.
    if (pre.type == Preamble.HFM_UP)
      rv = setHFMPreamble(ndx, 1, pre.sps, pre.len, pre.fc);
    else if (pre.type == Preamble.HFM_DOWN)
      rv = setHFMPreamble(ndx, -1, pre.sps, pre.len, pre.fc);
    else if (pre.type == Preamble.MSEQ)
      rv = setMSeqPreamble(ndx, pre.sps, pre.len, pre.fc);
    else if (pre.type == Preamble.JANUS)
      rv = setJanusPreamble(ndx);
    else if (pre.type == Preamble.USER)
      rv = setPreamble(ndx, pre.signal);
    else
      log.warning("Unknown preamble type");
    if (rv < 0) log.warning("Preamble could not be set (" + rv + ")");
    // The value is read back from the native side, so the caller sees what was actually applied.
    return getNativeParam("preamble", ndx);
  }

  public long getPhyTime() {
    // Returns 0 when the native time is not a Long. Callers such as the record branch treat a
    // value of 0 or less as unavailable.
    Object t = getNativeParam("time", -1);
    if (t instanceof Long)
      return (long) t;
    log.warning("Could not get PHY time");
    return 0;
  }

  public float getTimestampedTxDelay() {
    // Stored as whole milliseconds but exposed in seconds. Setting 1.5 stores 1500, and a value of
    // zero or less is ignored.
    return timestampedTxDelay / 1000f;
  }

  public float setTimestampedTxDelay(float delay) {
    if (delay > 0) timestampedTxDelay = (int) (1000 * delay);
    return timestampedTxDelay / 1000f;
  }

  public float getPropagationSpeed() {
    return propagationSpeed;
  }

  public float setPropagationSpeed(float speed) {
    // A speed of zero or less is ignored, and the current value is returned either way.
    if (speed > 0)
      propagationSpeed = speed;
    return propagationSpeed;
  }

  public Integer getPost() {
    return post;
  }

  public Integer setPost(int post) {
    // POST status can be set only once. Later calls return the first stored value.
    if (this.post == null)
      this.post = post;
    return this.post;
  }

  public Date getRtc() {
    // The host clock is read, not any separate device clock.
    return new Date();
  }

  public String setRtc(String timestamp) {
    // On a parse error the input is ignored and the current host time is returned in the same
    // format.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      Date date = setRtc(fmt.parse(timestamp));
      return fmt.format(date);
    } catch (ParseException e) {
      log.warning(e.getMessage() + " - accepted format: yyyy-MM-dd HH:mm:ss");
      return fmt.format(new Date());
    }
  }

  public Date setRtc(Date timestamp) {
    log.info("Setting modem RTC to " + timestamp);
    try {
      // Sets the system clock from epoch seconds, then copies it to the hardware clock, both
      // through sudo. Failures are only logged, and the returned Date is the clock read
      // afterwards.
      String cmd = "/usr/bin/sudo /bin/date +%s -s @"+(timestamp.getTime() / 1000);
      Process proc = Runtime.getRuntime().exec(cmd);
      proc.waitFor();
      Thread.sleep(10);
      cmd = "/usr/bin/sudo /sbin/hwclock --systohc";
      proc = Runtime.getRuntime().exec(cmd);
      proc.waitFor();
      Thread.sleep(10);
    } catch (Exception e) {
      log.warning(e.getMessage());
    }
    return new Date();
  }

  public float getFanctl() {
    return fanctl;
  }

  public float setFanctl(float t) {
    fanctl = t;
    return fanctl;
  }

  @Override
  public void setLogLevel(Level level) {
    // Java levels are mapped to native levels 0 to 5, with FINE, FINER and FINEST all sharing 4.
    // Any other level, such as CONFIG, changes nothing.
    if (level == Level.ALL) nativeLogLevel(5);
    else if (level == Level.FINEST) nativeLogLevel(4);
    else if (level == Level.FINER) nativeLogLevel(4);
    else if (level == Level.FINE) nativeLogLevel(4);
    else if (level == Level.INFO) nativeLogLevel(3);
    else if (level == Level.WARNING) nativeLogLevel(2);
    else if (level == Level.SEVERE) nativeLogLevel(1);
    else if (level == Level.OFF) nativeLogLevel(0);
  }

  ///////////// private utility methods

  private Message response(Message msg, int rv) {
    if (rv == 0) return new Message(msg, Performative.AGREE);
    if (rv == -1) return new RefuseRsp(msg, getLastError());
    return new Message(msg, Performative.FAILURE);
  }

  private Message createRxFrame(RxDataNtf msg) {
    // Test frames have no header. Their bytes and error counts are forwarded as received, with the
    // scheme used as the frame type.
    if (msg.isTestFrame()) {
      RxFrameNtf ntf = new RxFrameNtf();
      ntf.setType(msg.getScheme());
      ntf.setRxTime(msg.getRxTime());
      ntf.setLocation(location);
      ntf.setBits(msg.getBits());
      ntf.setErrors(msg.getErrors());
      ntf.setRssi(msg.getRssi());
      ntf.setCfo(msg.getCfo());
      ntf.setData(msg.getData());
      log.fine("RxFrameNtf test data: [" + Utils.bytesToHexString(msg.getData()) + "]");
      return ntf;
    }
    Boolean janus = (Boolean) getParam(PhysicalChannelParam.janus, msg.getScheme());
    if (janus == null) janus = false;
    byte[] bytes = msg.getData();

    if (janus) {
      boolean bad = false;
      InputPDU pdu = new InputPDU(bytes);
      int b = pdu.read8u();
      // The JANUS header is 8 bytes. The first byte must have 0x3 in its high nibble, and its low
      // four bits are the mobility, schedule, tx/rx and forward flags.
      if ((b & 0xF0) != 0x30) bad = true;
      boolean mobility = (b & 8) != 0;
      boolean sch = (b & 4) != 0;
      boolean txrx = (b & 2) != 0;
      boolean fwd = (b & 1) != 0;
      int classUserID = pdu.read8u();
      b = pdu.read8u();
      int appType = (b >> 2) & 0x3F;
      // App data is 34 bits: the low 2 bits of byte 2 sit above a 32-bit word. A byte 2 of 0x0D
      // gives app type 3 and top bits 01.
      long appData = ((long)(b & 3) << 32L) | pdu.read32u();
      float rsv = 0, rpt = 0;
      if (sch) {
        // When the schedule flag is set, bit 33 picks repeat or reservation and bits 26 to 32 hold
        // the table index. The mask then leaves 26 bits of app data.
        if ((appData & 0x200000000L) == 0)
          rsv = (float) computeJanusTrsv((int) ((appData >> 26) & 0x7F));
        else
          rpt = (float) computeJanusTrpt((int) ((appData >> 26) & 0x7F));
        appData &= 0x3FFFFFF;
      }
      int crc = pdu.read8u();
      // The JANUS CRC covers the first 7 bytes and is compared with byte 7.
      int crc1 = computeJanusCRC8(bytes, 0, 7);
      if (crc != crc1) bad = true;
      if (bad) {
        BadFrameNtf ntf = new BadFrameNtf();
        ntf.setType(msg.getScheme());
        ntf.setData(bytes);
        ntf.setLlr(msg.getLlr());
        ntf.setRxTime(msg.getRxTime());
        ntf.setLocation(location);
        ntf.setRssi(msg.getRssi());
        Utils.closeQuietly(pdu);
        log.fine("BadFrameNtf data: [" + Utils.bytesToHexString(bytes) + "]");
        return ntf;
      } else {
        int nCargoBytes = bytes.length - 8;
        // The cargo kept is whatever follows the 8-byte header, capped at the byte count implied
        // by the reservation duration and channel data rate.
        int cargoLen = getJanusCargoLength(rsv, msg.getScheme());
        if (cargoLen < nCargoBytes) nCargoBytes = cargoLen;
        byte[] data = new byte[nCargoBytes];
        pdu.read(data);
        RxJanusFrameNtf ntf = new RxJanusFrameNtf();
        ntf.setType(msg.getScheme());
        ntf.setData(data);
        ntf.setRxTime(msg.getRxTime());
        ntf.setLocation(location);
        ntf.setBits(msg.getBits());
        ntf.setErrors(msg.getErrors());
        ntf.setRssi(msg.getRssi());
        ntf.setCfo(msg.getCfo());
        ntf.setClassUserID(classUserID);
        ntf.setAppType(appType);
        ntf.setAppData(appData);
        ntf.setMobility(mobility);
        ntf.setCanForward(fwd);
        ntf.setTxRxFlag(txrx);
        ntf.setReservationDuration(rsv);
        ntf.setRepeatInterval(rpt);
        log.fine("RxJanusFrameNtf data: [" + Utils.bytesToHexString(data) + "]");
        Utils.closeQuietly(pdu);
        return ntf;
      }
    }

    // The standard header is: CRC byte, source, destination (8 or 16 bits each), protocol, an
    // optional 48-bit timestamp, then the length. This mirrors composeTxPDU.
    InputPDU pdu = new InputPDU(bytes);
    int crc = pdu.read8u();
    int from, to;
    int hdrlen = 5;
    if (addrSize == 16) {
      from = pdu.read16u();
      to = pdu.read16u();
      hdrlen += 2;
    } else {
      from = pdu.read8u();
      to = pdu.read8u();
    }
    int protocol = pdu.read8u();
    long timestamp = -1;
    // Bit 7 of the protocol byte marks a timestamped frame. The 7 remaining bits are the protocol.
    if ((protocol & 0x80) != 0) {
      protocol = protocol & 0x7F;
      timestamp = pdu.read48u();
      hdrlen += 6;
    }
    int len;
    // The length field widens to 16 bits by the same rule as composeTxPDU: more than 255 bytes
    // left after the header.
    if (bytes.length - hdrlen <= 255) len = pdu.read8u();
    else {
      len = pdu.read16u();
      hdrlen += 1;
    }
    boolean bad = false;
    // A length that runs past the buffer marks the frame bad. Otherwise the CRC covers everything
    // from byte 1 through the payload and ignores any trailing padding.
    if (hdrlen + len > bytes.length) bad = true;
    else {
      int crc1 = computeCRC8(bytes, 1, hdrlen - 1 + len);
      if (crc1 != crc) bad = true;
    }
    if (bad) {
      BadFrameNtf ntf = new BadFrameNtf();
      ntf.setType(msg.getScheme());
      ntf.setData(bytes);
      ntf.setLlr(msg.getLlr());
      ntf.setRxTime(msg.getRxTime());
      ntf.setLocation(location);
      ntf.setRssi(msg.getRssi());
      Utils.closeQuietly(pdu);
      log.fine("BadFrameNtf data: [" + Utils.bytesToHexString(bytes) + "]");
      return ntf;
    } else {
      byte[] data = new byte[len];
      pdu.read(data);
      RxFrameNtf ntf = new RxFrameNtf();
      ntf.setType(msg.getScheme());
      ntf.setFrom(from);
      ntf.setTo(to);
      ntf.setProtocol(protocol);
      ntf.setData(data);
      ntf.setRxTime(msg.getRxTime());
      ntf.setLocation(location);
      ntf.setBits(msg.getBits());
      ntf.setErrors(msg.getErrors());
      ntf.setRssi(msg.getRssi());
      ntf.setCfo(msg.getCfo());
      if (timestamp >= 0) ntf.setTxTime(timestamp);
      log.fine("RxFrameNtf data: [" + Utils.bytesToHexString(data) + "]");
      Utils.closeQuietly(pdu);
      return ntf;
    }
  }

  private byte[] composeTxPDU(DatagramReq req, long timestamp, int frameLength) {

    byte[] data = req.getData();
    int len = data == null ? 0 : data.length;
    // For 10 data bytes, 8-bit addresses, no timestamp and frameLength 64, the header is 5 bytes:
    // CRC, source, destination, protocol and length. That gives a 15-byte PDU.
    if (len > 65536) return null;
    int hdrlen = 5;
    if (timestamp >= 0) hdrlen += 6;
    if (addrSize == 16) hdrlen += 2;
    boolean large = false;
    // The length field width depends on frame capacity, not on the payload size, so the receiver
    // can make the same choice.
    if (frameLength - hdrlen > 255) {
      hdrlen++;
      large = true;
    }
    if (len > frameLength - hdrlen) return null;

    OutputPDU pdu = new OutputPDU(len + hdrlen);
    pdu.write8(0);
    if (addrSize == 16) {
      pdu.write16(myAddr);
      pdu.write16(req.getTo());
    } else {
      pdu.write8(myAddr);
      pdu.write8(req.getTo());
    }
    if (timestamp < 0) {
      pdu.write8(req.getProtocol());
    } else {
      pdu.write8(0x80 | req.getProtocol());
      pdu.write48(timestamp);
    }
    if (large) pdu.write16(len);
    else pdu.write8(len);
    if (len > 0) {
      pdu.write(data);
      log.fine("TxFrameNtf data: [" + Utils.bytesToHexString(data) + "]");
    } else
      log.fine("TxFrameNtf data: []");
    byte[] buf = pdu.toByteArray();
    // The CRC byte is written last, over every byte after it, replacing the 0 placeholder.
    buf[0] = (byte) computeCRC8(buf, 1, buf.length-1);
    Utils.closeQuietly(pdu);
    return buf;
  }

  private float getJanusCargoDuration(int bits, int scheme) {
    Float dataRate = (Float) getParam(PhysicalChannelParam.dataRate, scheme);
    // An unknown data rate gives a duration of 0. composeJanusTxPDU then takes no scheduling from
    // the frame length.
    if (dataRate == null) return 0;
    return (float) bits/dataRate;
  }

  private int getJanusCargoLength(float duration, int scheme) {
    Float dataRate = (Float) getParam(PhysicalChannelParam.dataRate, scheme);
    if (dataRate == null) return 0;
    // Duration times rate gives bits, and dividing by 8 and flooring gives bytes. For example, 2 s
    // at 80 bits/s is 20 bytes.
    return (int) Math.floor(duration*dataRate/8);
  }

  private byte[] composeJanusTxPDU(TxJanusFrameReq req, int frameLength) {

    byte[] data = req.getData();
    int len = data == null ? 0 : data.length;
    if (len > frameLength - 8) return null;
    boolean sch = false;
    long adb = req.getAppData();
    // The cargo duration comes from the full frame capacity past the 8-byte header. When it is
    // positive it takes the scheduling slot ahead of any reservation or repeat interval.
    float cargoDuration = getJanusCargoDuration(8 * (frameLength - 8), req.getType());
    if (cargoDuration > 0) {
      long i = getJanusTrsv(cargoDuration);
      adb |= i << 26;
      sch = true;
    } else if (req.getReservationDuration() > 0) {
      long i = getJanusTrsv(req.getReservationDuration());
      adb |= i << 26;
      sch = true;
    } else if (req.getRepeatInterval() > 0) {
      long i = getJanusTrpt(req.getRepeatInterval());
      adb |= i << 26;
      // Bit 33 marks the index as a repeat interval rather than a reservation, as decoded in
      // createRxFrame.
      adb |= 0x200000000L;
      sch = true;
    }

    OutputPDU pdu = new OutputPDU(len + 8);
    int b = 0x30;
    if (req.getMobility()) b |= 8;
    if (sch) b |= 4;
    if (req.getTxRxFlag()) b |= 2;
    if (req.getCanForward()) b |= 1;
    pdu.write8(b);
    pdu.write8(req.getClassUserID());
    b = (req.getAppType() << 2);
    b |= (int) ((adb >> 32L) & 3L);
    pdu.write8(b);
    pdu.write32(adb & 0xFFFFFFFF);
    pdu.write8(0);
    if (len > 0)
      pdu.write(data);
    byte[] buf = pdu.toByteArray();
    // The JANUS CRC is placed in byte 7 and covers bytes 0 to 6. Byte 7 is still zero when the CRC
    // is computed.
    buf[7] = (byte) computeJanusCRC8(buf, 0, 7);
    Utils.closeQuietly(pdu);
    log.fine("TxJanusFrameNtf frame: [" + Utils.bytesToHexString(buf) + "]");
    return buf;
  }

  private synchronized long generateUID() {
    // The key is the current time in ms, raised until it is unused. It is unique within the map
    // and also records the request's age for cleanPending.
    long t = System.currentTimeMillis();
    while (pending.containsKey(t)) ++t;
    return t;
  }

  private synchronized long addPending(Message msg) {
    // This is synchronized, like every method touching pending, because the receive thread and
    // agent behaviors use the map concurrently.
    long id = generateUID();
    pending.put(id, msg);
    return id;
  }

  private synchronized Message getPending(long id, boolean remove) {
    if (remove)
      return pending.remove(id);
    return pending.get(id);
  }

  private synchronized void cleanPending(boolean all) {
    Iterator<Long> it = pending.keySet().iterator();
    while (it.hasNext()) {
      long id = it.next();
      // Age is now minus the key in ms. When all is true, every entry fails regardless of age.
      if (all || (System.currentTimeMillis() - id > PENDING_TIMEOUT)) {
        log.warning("Request " + id + " timed out");
        final Message msg = pending.get(id);
        // The FailureNtf replies to the stored request. "Aborted" comes from a clear and "Timed
        // out" from the periodic sweep.
        send(trace(new FailureNtf(msg, all ? "Aborted" : "Timed out")));
        it.remove();
      }
    }
  }

  private static int computeCRC(byte[] b, int ofs, int len, int poly, int mask, int hibit) {
    int sreg = 0;
    // Bits are shifted into the register most significant first. The extra pass at i == len feeds
    // 8 zero bits to flush the register, and each overflow into hibit reduces it by poly within
    // mask.
    for (int i = 0; i <= len; i++) {
      int cbyte = 0;
      if (i < len) cbyte = b[ofs++];
      for (int j = 0; j < 8; j++) {
        // Only bit 7 of cbyte is read on each step, so the sign extension of the Java byte never
        // reaches the register.
        int bit = (cbyte & 0x80) >>> 7;
        cbyte = cbyte << 1;
        sreg = (sreg << 1) | bit;
        if ((sreg & hibit) != 0) sreg = (sreg & mask) ^ poly;
      }
    }
    return sreg;
  }

  private static int computeCRC16(byte[] b, int ofs, int len) {
    return computeCRC(b, ofs, len, 0x8408, 0xFFFF, 0x10000);
  }

  private static int computeCRC8(byte[] b, int ofs, int len) {
    return computeCRC(b, ofs, len, 0x57, 0xFF, 0x100);
  }

  private static int computeJanusCRC8(byte[] b, int ofs, int len) {
    return computeCRC(b, ofs, len, 0x07, 0xFF, 0x100);
  }

  private static double computeJanusTrsv(int i) {
    // Out-of-range indices give 0. The anchor indices return fixed values, and every index between
    // them is the previous value times 1.1, cached. For example, index 61 is 1.1 and index 62 is
    // 1.21.
    if (i < 0 || i > 127) return 0;
    if (cacheTrsv[i] > 0) return cacheTrsv[i];
    if (i == 0) return 0.0033211;
    if (i == 60) return 1;
    if (i == 84) return 10;
    if (i == 103) return 60;
    if (i == 127) return 600;
    double x = computeJanusTrsv(i - 1) * 1.1;
    cacheTrsv[i] = x;
    return x;
  }

  /**
   * Returns the first index whose duration is strictly greater than x. So x = 1 gives 61, because
   * index 60 equals 1 exactly. At or above the index-127 duration, the result is -1.
   */
  private static int getJanusTrsv(double x) {
    for (int i = 0; i < 128; i++)
      if (computeJanusTrsv(i) > x) return i;
    return -1;
  }

  private static double computeJanusTrpt(int i) {
    if (i < 0 || i > 127) return 0;
    if (cacheTrpt[i] > 0) return cacheTrpt[i];
    // Built the same way as computeJanusTrsv, with different anchors and a different growth factor
    // between them.
    if (i == 0) return 0.0033211;
    if (i == 21) return 1;
    if (i == 35) return 10;
    if (i == 46) return 60;
    if (i == 71) return 3600;
    if (i == 91) return 24 * 3600;
    if (i == 127) return 365.25 * 86400;
    double x = computeJanusTrpt(i - 1) * 1.176769793407883;
    cacheTrpt[i] = x;
    return x;
  }

  private static int getJanusTrpt(double x) {
    // Picks the nearer of the two indices around x. For x = 1, index 22 is the first above 1, but
    // index 21 is exactly 1 and is returned. Non-positive x gives 0, and anything beyond the table
    // gives 127.
    if (x <= 0) return 0;
    for (int i = 0; i < 128; i++)
      if (computeJanusTrpt(i) > x) {
        double d1 = Math.abs(computeJanusTrpt(i) - x);
        double d2 = Math.abs(computeJanusTrpt(i - 1) - x);
        return d1 < d2 ? i : i - 1;
      }
    return 127;
  }

  private void setAlarmForNextSleep() {
    // Only the head of the queue is armed. Cycles behind it are armed in turn, as each timer or
    // immediate sleep calls this method again.
    SleepCycle next = sleepSchedule.peek();
    if (next == null)
      return;     // no pending sleep/wakeup cycle

    long sleepTime = 0;
    long wakeTime = 0;
    Date sleep = next.getSleepTime();
    Date wake = next.getWakeupTime();
    if (sleep != null)
      sleepTime = sleep.getTime();
    if (wake != null)
      wakeTime = wake.getTime();
    long now = System.currentTimeMillis();

    // don't sleep if we need wakeup before we are able to sleep
    if (wake != null && wakeTime < now) {
      log.warning("Need to wake up before we can sleep, so skipping sleep");
      sleepSchedule.poll();
      setAlarmForNextSleep();
      return;
    }

    // set alarm for next sleep
    long delay = (sleepTime - now) / 1000;
    // A due or past sleep time runs from a behavior. It removes the head, sleeps, saves the
    // schedule if needed and arms the next cycle.
    if (delay <= 0) {
      log.fine("Sleeping immediately");
      add(new OneShotBehavior() {
        @Override
        public void action() {
          goToSleep(sleepSchedule.poll());
          if (supportsRTC)
            persistSleepSchedule();
          setAlarmForNextSleep();
        }
      });
    } else {
      // At most one start timer exists. A newer head replaces the old timer.
      if (currentSleepStartTimer != null) {
        log.fine("Cancelling previous sleep start timer");
        currentSleepStartTimer.stop();
      }
      log.fine("Starting a new " + delay + " s timer before going to sleep");
      currentSleepStartTimer = new WakerBehavior(1000*delay - SLEEP_INVOCATION_DELAY) {
        @Override
        public void onWake() {
          // The head is polled again when the timer fires, so the cycle used is whichever is first
          // at that moment.
          SleepCycle next = sleepSchedule.poll();
          if (next == null)
            return;     // no pending sleep/wakeup cycle

          // don't sleep if we need wakeup before we are able to sleep
          Date wake = next.getWakeupTime();
          long now = System.currentTimeMillis();
          // Unlike the earlier check, this one uses <=, so a wakeup exactly at the current time
          // also skips the sleep.
          if (wake != null && wake.getTime() <= now)
            log.warning("Need to wake up before we can sleep, so skipping sleep");
          else
            goToSleep(next);
          if (supportsRTC)
            persistSleepSchedule();
          // The reference is cleared before re-arming, so RemoveScheduledSleepReq does not stop a
          // timer that has already fired.
          currentSleepStartTimer = null;
          setAlarmForNextSleep();
        }
      };
      add(currentSleepStartTimer);
    }
  }

  private boolean doesScheduleClash(SleepCycle newSchedule) {
    for (SleepCycle s : sleepSchedule) {
      // Two cycles clash when each starts before the other ends, and a missing time counts as
      // unbounded. 10:00–11:00 clashes with 10:30–12:00. 10:00–11:00 does not clash with
      // 11:00–12:00, because after and before are strict.
      boolean endsAfter = s.getWakeupTime() == null || newSchedule.getSleepTime() == null || s.getWakeupTime().after(newSchedule.getSleepTime());
      boolean startsBefore = s.getSleepTime() == null || newSchedule.getWakeupTime() == null || s.getSleepTime().before(newSchedule.getWakeupTime());
      if (endsAfter && startsBefore)
        return true;
    }
    return false;
  }

  private void goToSleep(SleepCycle cycle) {
    try {
      Date until = cycle.getWakeupTime();
      Message ntf = new AboutToSleepNtf();
      // AboutToSleepNtf goes out, then a 500 ms delay before the native sleep, which blocks until
      // wakeup. A wakeup time of 0 asks the native side to sleep with no set end.
      ntf.setRecipient(notify);
      if (until != null) ((AboutToSleepNtf) ntf).setUntil(until.getTime());
      send(ntf);
      delay(500);
      log.info("Going to sleep till " + (until != null ? until.getTime() : "forever") + " ...");
      if (until == null) nativeSleep(0);
      else nativeSleep(until.getTime());
      log.info("End of sleep!");
      ntf = new WakeFromSleepNtf();
      ntf.setRecipient(notify);
      // WakeFromSleepNtf is sent only if nativeSleep returns without an exception.
      send(ntf);
    } catch (Exception e) {
      log.warning(e.toString());
    }
  }

  private void persistSleepSchedule() {
    try {
      // Kept in etc/sleep.txt under home. Each line holds id:sleepMs:wakeMs, with 0 for a
      // missing time. force() pushes the data to disk before close.
      FileOutputStream fos = new FileOutputStream(sleepFilename);
      Writer writer = new OutputStreamWriter(fos);
      for (SleepCycle s: sleepSchedule) {
        Date t1 = s.getSleepTime();
        Date t2 = s.getWakeupTime();
        writer.write(s.getCycleID()+":"+(t1 != null ? t1.getTime() : 0)+":"+(t2 != null ? t2.getTime() : 0)+"\n");
      }
      // flush pushes the text into the file stream, force then syncs the channel to disk, and
      // close runs last.
      writer.flush();
      fos.getChannel().force(true);
      writer.close();
    } catch (IOException ex) {
      log.warning("Could not save sleep schedule: " + ex.toString());
    }
  }

  private void loadSleepSchedule() {
    try {
      FileReader reader = new FileReader(sleepFilename);
      BufferedReader bufferedReader = new BufferedReader(reader);
      // The queue is emptied only once the file has opened. A missing file leaves the existing
      // schedule in place.
      sleepSchedule.clear();
      String s;
      while ((s = bufferedReader.readLine()) != null) {
        String[] f = s.split(":");
        if (f.length != 3) {
          log.warning("Bad sleep schedule entry: " + s);
          continue;
        }
        log.fine("[" + f[0] + "][" + f[1] + "][" + f[2] + "]");
        try {
          long f1 = Long.parseLong(f[1]);
          long f2 = Long.parseLong(f[2]);
          // A stored 0, or any value of zero or less, becomes a missing time. This reverses the 0
          // written for null dates in persistSleepSchedule.
          sleepSchedule.add(new SleepCycle(f[0], f1 > 0 ? new Date(f1) : null, f2 > 0 ? new Date(f2) : null));
        } catch (NumberFormatException ex) {
          log.warning("Bad sleep schedule entry: " + s);
          continue;
        }
      }
      reader.close();
    } catch (java.io.IOException ex) {
      log.info("No sleep schedule found");
    }
    // A loaded schedule is only activated once uptime passes STARTUP_SLEEP_DELAY, checked every
    // STARTUP_SLEEP_MONITOR.
    if (sleepSchedule.size() > 0) {
      log.fine("Loaded sleep schedule, but will activate it after some time...");
      add(new TickerBehavior(STARTUP_SLEEP_MONITOR) {
        private boolean warned = false;
        @Override
        public void onTick() {
          // The fallback is PHY time divided by 1000. /proc/uptime gives seconds as a decimal,
          // converted to ms, and that value replaces the fallback when it can be read.
          long uptime = (getPhyTime() / 1000);
          try (Scanner sc = new Scanner(new FileInputStream("/proc/uptime"))) {
            uptime = (long) (sc.nextFloat() * 1000);
          } catch (Exception ex) {
            if (!warned) {
              log.warning("Unable to figure out system uptime, using PHY time instead");
              warned = true;
            }
          }
          if (uptime > STARTUP_SLEEP_DELAY) {
            // The ticker stops after its first tick past the delay, so the alarm is armed only
            // once from the loaded schedule.
            stop();
            log.fine("Setting alarms based on loaded sleep schedule (uptime is " + uptime + ")");
            setAlarmForNextSleep();
          } else
            log.fine(Long.toString((STARTUP_SLEEP_DELAY-uptime)/1000) + " seconds to go (uptime is " + uptime + ")");
        }

      });
    }
  }

  ///////////// private data and constants

  private static final int PENDING_TIMEOUT = 30*1000;          // timeout for pending requests
  private static final int MONITOR = 60*1000;                  // battery and temperature check interval
  /**
   * Length of the sleep started by a critical temperature: 15 minutes.
   */
  private static final int THERMAL_SLEEP = 15*60*1000;
  /**
   * The sleep start timer fires this many ms before the computed sleep time.
   */
  private static final int SLEEP_INVOCATION_DELAY = 100;
  private static final int THERMAL_HYSTERESIS = 5;    // deg C hysteresis for fan control
  /**
   * A loaded schedule waits until uptime passes 5 minutes.
   */
  private static final int STARTUP_SLEEP_DELAY = 5*60*1000;
  /**
   * Uptime is checked every 10 s until that delay has passed.
   */
  private static final int STARTUP_SLEEP_MONITOR = 10*1000;

  // cached values of TRSV and TRPT durations
  private static double[] cacheTrsv = new double[128];
  /**
   * Static and shared by all instances. A 0 entry means not yet computed, and anchor indices are
   * never stored.
   */
  private static double[] cacheTrpt = new double[128];

  private AgentID notify, snoop, diag;
  /**
   * Filled in the constructor and read only in getParameterList(ndx).
   */
  private Map<String, Class<?>> modParams = new HashMap<String, Class<?>>();
  /**
   * Keys are the ms creation times from generateUID. The values are the original requests, used to
   * route replies and failures.
   */
  private Map<Long, Message> pending = new HashMap<Long, Message>();
  private AgentID node;
  private int myAddr;
  private int addrSize;
  private double[] location;
  private float propagationSpeed = 1500;
  /**
   * In ms, and changed only through setTimestampedTxDelay with a positive value.
   */
  private int timestampedTxDelay = 1000; // ms
  /**
   * Fan switch-on threshold in °C, read by the monitor ticker each minute.
   */
  private float fanctl = 45.0f;
  /**
   * The head is the next cycle to arm. Order comes from SleepCycle's own ordering.
   */
  private PriorityQueue<SleepCycle> sleepSchedule = new PriorityQueue<SleepCycle>();
  /**
   * Non-null only while a delayed start timer for the current head is waiting.
   */
  private WakerBehavior currentSleepStartTimer;

  ///////////// native methods

  private native int nativeInit(String logFilename, int logFileCount, String cfgFilename);
  private native int nativeShutdown();
  private native int nativeLogLevel(int level);
  private native int nativeSleep(long until);
  /**
   * Blocks for the next native event. A null return ends the receive thread.
   */
  private native Object msgrcv();
  private native boolean isNativeParamReadOnly(String name, int ndx);
  private native Object getNativeParam(String name, int ndx);
  private native Object setNativeParam(String name, int ndx, Object value);
  private native int clear();
  /**
   * The id returned by addPending comes back as the inReplyTo string on the replies to this call.
   */
  private native int txFrame(int type, byte[] data, long txTime, boolean wakeup, long id);
  private native int fecDecode(int type, float[] llr, long rxTime);
  private native int txBasebandSignal(int preamble, float[] signal, float fc, float fs, long txTime, boolean wakeup, long id);
  private native int rxBasebandSignal(int preamble, float[] signal, float fc, float fs);
  private native int record(int start, int length, int adc, long id);
  private native int setHFMPreamble(int ndx, int sign, int sps, int len, float fc);
  private native int setMSeqPreamble(int ndx, int sps, int len, float fc);
  private native int setPreamble(int ndx, float[] signal);
  private native int setJanusPreamble(int ndx);
  private native String getLastError();

}

// vim: tabstop=2 shiftwidth=2 expandtab
