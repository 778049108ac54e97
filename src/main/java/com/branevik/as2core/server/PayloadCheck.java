package com.branevik.as2core.server;

import com.branevik.as2core.inbound.ReceivedPayload;

/** The operator's check of each received payload, such as a malware scan. */
public interface PayloadCheck {

	/** Null accepts the payload; anything else is why it is refused. */
	String check(ReceivedPayload payload) throws Exception;
}
