package com.branevik.job.utils;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.util.Properties;

/**
 * What a task lends the helpers it hands work to (mail, JMS, Kafka): its statistics, client
 * settings, variables, status checks and log.
 */
public abstract class TaskTools {
	public abstract void addStat(Properties item, boolean success);

	public abstract void setClientConfig(Properties prefs, GenericClient c_dest, VRL vrl) throws Exception;

	public abstract String replace_vars_line(String the_line, Properties item);

	public abstract String replace_vars_path(String the_line, Properties item);

	/** Throws when the job was cancelled; waits while it is paused. */
	public abstract void checkJobStatus() throws Exception;

	public abstract void msg(Exception e);

	public abstract void msg(String s);
}
