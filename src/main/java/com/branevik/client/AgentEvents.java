package com.branevik.client;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;

import java.util.LinkedList;

/** The agent's event queue: each event gets the next sequence number, and the page long-polls for those after the last it saw. */
public class AgentEvents {
	static final int KEEP = 2000;
	final LinkedList<JSONObject> events = new LinkedList<JSONObject>();
	long seq = 0;

	public synchronized void emit(String type, String session, JSONObject data) {
		JSONObject e = new JSONObject();
		e.put("seq", ++seq);
		e.put("type", type);
		e.put("session", session);
		e.put("data", data);
		e.put("time", System.currentTimeMillis());
		events.add(e);
		if (events.size() > KEEP)
			events.removeFirst();
		notifyAll();
	}

	public synchronized long current() {
		return seq;
	}

	/** The events after seq, waiting up to wait ms for one. */
	public synchronized JSONObject after(long after, long wait) throws InterruptedException {
		long until = System.currentTimeMillis() + wait;
		while (seq <= after && System.currentTimeMillis() < until)
			wait(Math.max(1, until - System.currentTimeMillis()));
		JSONArray a = new JSONArray();
		for (JSONObject e : events)
			if (((Long) e.get("seq")).longValue() > after)
				a.add(e);
		JSONObject o = new JSONObject();
		o.put("seq", seq);
		o.put("events", a);
		// events older than the kept ones were lost: the page rebuilds from state
		o.put("reset", Boolean.valueOf(!events.isEmpty() && ((Long) events.getFirst().get("seq")).longValue() > after + 1));
		return o;
	}
}
