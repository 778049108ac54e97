package com.branevik.as2core.server;

import com.branevik.as2core.inbound.ReceivedPayload;

import java.time.Instant;
import java.util.List;

/**
 * A verified message on its way to delivery. The handler may hold it for an operator instead of
 * delivering it; a message an operator released is delivered whatever would hold it.
 */
public final class ReceivedMessage {

	private final String uuid;
	private final String messageId;
	private final String as2From;
	private final String as2To;
	private final String stationId;
	private final String partnerId;
	private final Instant received;
	private final List<ReceivedPayload> payloads;
	private final boolean released;
	private volatile String held;

	ReceivedMessage(String uuid, String messageId, String as2From, String as2To, String stationId, String partnerId,
			Instant received, List<ReceivedPayload> payloads, boolean released) {
		this.uuid = uuid;
		this.messageId = messageId;
		this.as2From = as2From;
		this.as2To = as2To;
		this.stationId = stationId;
		this.partnerId = partnerId;
		this.received = received;
		this.payloads = List.copyOf(payloads);
		this.released = released;
	}

	public String uuid() {
		return uuid;
	}

	public String messageId() {
		return messageId;
	}

	public String as2From() {
		return as2From;
	}

	public String as2To() {
		return as2To;
	}

	public String stationId() {
		return stationId;
	}

	public String partnerId() {
		return partnerId;
	}

	public Instant received() {
		return received;
	}

	public List<ReceivedPayload> payloads() {
		return payloads;
	}

	/** True when an operator released the message from hold. */
	public boolean released() {
		return released;
	}

	/** Holds the message for an operator instead of delivering it. */
	public void hold(String reason) {
		held = reason == null || reason.isEmpty() ? "held" : reason;
	}

	String held() {
		return held;
	}
}
