package com.branevik.utils.syslog;

/**
 * The syslog severities with their codes (RFC 5424 6.2.1).
 */
public enum SyslogSeverity {
	EMERGENCY(0), ALERT(1), CRITICAL(2), ERROR(3), WARNING(4), NOTICE(5), INFO(6), DEBUG(7);

	public final int code;

	SyslogSeverity(int code) {
		this.code = code;
	}
}
