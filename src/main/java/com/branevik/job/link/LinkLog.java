package com.branevik.job.link;

/** Where the link writes its log messages. */
public interface LinkLog
{
  /** One message.  Level 0 is important; higher levels are more
      detailed. */
  public void log(int level, String message);

  /** One exception. */
  public void log(int level, Throwable t);


  /** Simple writer to stderr: one prefixed line per message, stack traces
      when max_level is 2 or more. */
  public static LinkLog stderr(final String prefix, final int max_level)
  {
    return new LinkLog()
    {
      @Override
      public void log(int level, String message)
      {
        // Messages above max_level are dropped; a negative max_level drops everything.
        if (level <= max_level)
        {
          System.err.println(prefix + message);
        }
      }

      @Override
      public void log(int level, Throwable t)
      {
        if (level <= max_level)
        {
          System.err.println(prefix + t);
          // Whether a stack trace is printed depends on max_level, not on the message's level.
          if (max_level >= 2)
          {
            t.printStackTrace();
          }
        }
      }
    };
  }


  /** Log that discards everything. */
  public static LinkLog none()
  {
    return new LinkLog()
    {
      @Override
      public void log(int level, String message)
      {
      }

      @Override
      public void log(int level, Throwable t)
      {
      }
    };
  }
}
