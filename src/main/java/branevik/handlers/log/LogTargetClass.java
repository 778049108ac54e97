package branevik.handlers.log;

import branevik.handlers.LoggingProvider;

import java.util.Properties;

/**
 * Wraps a LoggingProvider class named by "class_name". The provider keeps
 * its own handling (threading, buffering, flushing); this target forwards
 * the raw log lines to it.
 */
public class LogTargetClass extends LogTarget
	{
	final LoggingProvider provider;
	final String built_values;

	public LogTargetClass(Properties config) throws Exception
		{
		super(classConfig(config));
		// A blank or unknown class_name throws here, and the target is not created.
		provider=(LoggingProvider)Class.forName(SG(config,"class_name","")).getDeclaredConstructor().newInstance();
		built_values=provider.getBuildSettingsValues();
		}

	//the provider target always runs with the branevik format, whatever the
	//configured format setting says
	static Properties classConfig(Properties config)
		{
		// Cloned so the caller's Properties keep their own format value.
		Properties p=(Properties)config.clone();
		p.put("format","branevik");
		return(p);
		}

	@Override
	protected void deliver(long time,String tag,String record,String data,int syslog_severity)
		{
		try
			{
			// This passes data, not record: the provider gets the raw text without the "tag|"
			// prefix.
			provider.append_log(data,tag,true);
			sent.incrementAndGet();
			}
		catch(Throwable t)
			{
			// Any Throwable is counted and kept as last_error, never passed back to the logger.
			dropped.incrementAndGet();
			error(t);
			}
		}

	//current settings values reported by the provider
	public String buildValues()
		{
		return(provider.getBuildSettingsValues());
		}

	@Override
	public void flush()
		{
		provider.flushNow();
		}

	@Override
	public void shutdown()
		{
		try
			{
			provider.shutdown();
			}
		catch(Throwable t)
			{
			error(t);
			}
		}
	}
