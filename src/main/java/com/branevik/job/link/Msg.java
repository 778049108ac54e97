package com.branevik.job.link;

/** Message types of the link, in value ranges:

      · 0x00xx  handshake and control - channel 0;
      · 0x01xx  event push - channel 1;
      · 0x02xx  calls - channel 2;
      · 0x03xx  file streams - channel 3.

    Types from 0x8000 up and GRANT ride channel 0 as well. */
public final class Msg
{
  /**
   * Constants only; never instantiated.
   */
  private Msg() { }

  // Channels.
  public static final int CONTROL   = 0;
  public static final int EVENTS_CH = 1;
  public static final int CALLS     = 2;
  public static final int BULK      = 3;

  // Handshake steps.
  public static final int CHALLENGE = 0x01;
  public static final int ANSWER    = 0x02;
  public static final int PROVEN    = 0x03;

  // Channel 0 - handshake and control.
  public static final int HELLO      = 0x10;
  public static final int WELCOME    = 0x11;
  public static final int BEAT       = 0x12;
  public static final int TICK       = 0x13;
  public static final int ACCEPT     = 0x14;
  public static final int REFUSE     = 0x15;
  public static final int JOB_GET    = 0x16;
  public static final int JOB_PUT    = 0x17;
  public static final int ASSIGN     = 0x18;
  public static final int COMMAND    = 0x19;
  public static final int RESULT     = 0x1A;
  public static final int SETTINGS    = 0x1B;
  public static final int SIGNAL      = 0x1C;
  public static final int BYE        = 0x1D;
  public static final int ERROR      = 0x1E;
  public static final int ACK        = 0x1F;
  public static final int GRANT      = 0x20;
  public static final int ENROLLED   = 0x21;

  // Host side.
  public static final int HOST_HELLO   = 0x30;
  public static final int HOST_WELCOME = 0x31;
  public static final int HOST_STATE  = 0x32;
  public static final int HOST_NOTICE  = 0x33;

  // Channel 1 - event push.
  public static final int EVENTS = 0x100;

  // Channel 2 - calls.
  public static final int CALL        = 0x200;
  public static final int ALIVE       = 0x201;
  public static final int REPLY       = 0x202;
  public static final int CALL_CANCEL = 0x203;
  public static final int NOTICES       = 0x204;

  // Channel 3 - file streams.
  public static final int OPEN  = 0x300;
  public static final int DATA  = 0x301;
  public static final int CLOSE = 0x302;

  /** The channel a type belongs on. */
  public static int channel(int type)
  {
    // Tested before the range checks, or 0x8000 and up would land on BULK. Example: 0x8001 ->
    // CONTROL.
    if (type >= 0x8000)
    {
      return CONTROL;
    }

    if (type == GRANT)
    {
      return CONTROL;
    }

    // Everything from 0x300 to 0x7FFF goes to BULK, known or not; 0x201 goes to CALLS.
    if (type >= 0x300)
    {
      return BULK;
    }
    if (type >= 0x200)
    {
      return CALLS;
    }
    if (type >= 0x100)
    {
      return EVENTS_CH;
    }
    // Handshake, control and host types below 0x100, and negative values, land here.
    return CONTROL;
  }

  /** True for message types that this version of the link knows: a name
      is there, no raw number. */
  public static boolean known(int type)
  {
    // A new constant needs its own case in name(), or known() reports it as unknown.
    return name(type).startsWith("0x") == false;
  }


  /** Name of a type for the log, hex for unknown types. */
  public static String name(int type)
  {
    // Case labels must stay distinct; two constants with the same value would not compile here.
    switch (type)
    {
      case CHALLENGE: return "challenge";
      case ANSWER: return "answer";
      case PROVEN: return "proven";
      case HELLO: return "hello";
      case WELCOME: return "welcome";
      case BEAT: return "beat";
      case TICK: return "tick";
      case ACCEPT: return "accept";
      case REFUSE: return "refuse";
      case JOB_GET: return "job_get";
      case JOB_PUT: return "job_put";
      case ASSIGN: return "assign";
      case COMMAND: return "command";
      case RESULT: return "result";
      case SETTINGS: return "settings";
      case SIGNAL: return "signal";
      case BYE: return "bye";
      case ERROR: return "error";
      case ACK: return "ack";
      case GRANT: return "grant";
      case ENROLLED: return "enrolled";
      case HOST_HELLO: return "host_hello";
      case HOST_WELCOME: return "host_welcome";
      case HOST_STATE: return "host_state";
      case HOST_NOTICE: return "host_notice";
      case EVENTS: return "events";
      case CALL: return "call";
      case ALIVE: return "alive";
      case REPLY: return "reply";
      case CALL_CANCEL: return "call_cancel";
      case NOTICES: return "notices";
      case OPEN: return "open";
      case DATA: return "data";
      case CLOSE: return "close";
      default: return "0x" + Integer.toHexString(type);
    }
  }
}
