package com.branevik.as2core.server;

import java.io.IOException;

/** Hands a verified message on to where it belongs; a failure leaves it for another delivery. */
public interface DeliveryHandler {

	void deliver(ReceivedMessage message) throws IOException;
}
