package branevik.tls.acme;

import com.branevik.client.Common;

import branevik.handlers.Log;
import branevik.migrate.Rehearsal;
import branevik.tls.TlsForAcme;

import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Vector;

/**
	Every few minutes look for certs that should be renewed. A cert is due at the renewal time from AcmeOrder
	(Renewal Information if the CA publishes it), or when less than a week or a quarter of its life is left.
	Renewal happens on the Master node only, never in DMZ mode.
*/
public class AcmeRenewals{

	static long started=System.currentTimeMillis();
	static long last=0; //when the last check started
	static volatile boolean busy=false;

	static public void tick(){
		long now = System.currentTimeMillis();
		long every = Long.getLong("crushmft.acme.renew_check_secs", 900) * 1000L; //how often we look for due certs
		// The first check waits at least the smaller of three minutes and the interval after this
		// class loads. With the default 900 seconds that is three minutes; with the property set
		// to 60 it is one minute.
		if(busy || (now - started) < Math.min(180000L, every)){ //one check at a time, and not right after startup
			return;
		}
		if(now - last < every){
			return;
		}
		last = now;
		// last and busy are set before the thread starts, so a tick arriving in the meantime
		// returns at once.
		busy = true;
		Thread t = new Thread(new Runnable(){
			public void run(){
				try{
					AcmeImport.once();
					look();
				}
				catch(Throwable e){
					Log.log("SERVER", 0, "ACME: the renewal check failed: " + e);
				}
				finally{
					// Cleared even when the check throws; otherwise no later tick would ever start
					// a check again.
					busy = false;
				}
			}
		}, "ACME renewals");
		t.setDaemon(true);
		t.start();
	}

	static boolean mine(){
		// A missing property counts as master.
		return !Common.dmz_mode && System.getProperty("serverbeat.current_master", "true").equals("true");
	}

	static void look(){
		if(Rehearsal.on()){ //nothing is renewed during a rehearsal
			return;
		}
		if(!mine()){ //one place where the server is given a cert
			return;
		}
		// Only the list is copied. Each Properties inside is the same object, so the puts below
		// change the cert's settings.
		Vector<Properties> v = new Vector<Properties>(AcmeSettings.certs());
		long now = System.currentTimeMillis();
		for(int x = 0; x < v.size(); x++){
			Properties c = (Properties)v.elementAt(x);
			if(!c.getProperty("auto", "true").equals("true")){
				continue;
			}
			if(c.getProperty("name", "").equals("")){
				continue;
			}
			if(running(c.getProperty("name"))){ //never two orders for one cert at once
				continue;
			}
			if(now < Long.parseLong(c.getProperty("next_try", "0"))){ //waits until next_try
				continue;
			}
			X509Certificate leaf = TlsForAcme.leaf(c.getProperty("name"));
			if(leaf == null){
				continue; //not issued yet
			}
			long next = Long.parseLong(c.getProperty("next_renewal", "0"));
			// The renewal time is read again when it was never stored or was last read over a day
			// ago, and it is then kept with remember().
			if(next == 0 || (now - Long.parseLong(c.getProperty("ari_checked", "0"))) > 24L * 60 * 60 * 1000){
				next = ari(c, leaf); //at most once a day
				c.put("next_renewal", "" + next);
				c.put("ari_checked", "" + now);
				AcmeOrder.remember(c);
			}
			long life = leaf.getNotAfter().getTime() - leaf.getNotBefore().getTime();
			// Due when next_renewal has passed, or when less than the smaller of a week and a
			// quarter of the cert's life is left. For a 90-day cert that is 7 days; for a 20-day
			// cert it is 5 days.
			if(now >= next || (leaf.getNotAfter().getTime() - now) < Math.min(7L * 24 * 60 * 60 * 1000, life / 4)){
				Log.log("SERVER", 0, "ACME: renewing " + c.getProperty("name") + " for " + c.getProperty("domains") + " (ends " + leaf.getNotAfter() + ").");
				AcmeOrder.start(c, new Properties(), "(CONNECT)", "renewal", true);
			}
		}
	}

	static boolean running(String name){
		java.util.Iterator<AcmeRun> it = AcmeRun.runs.values().iterator();
		while(it.hasNext()){
			AcmeRun r = it.next();
			if(r.state.equals("running") && r.name.equalsIgnoreCase(name)){
				return true;
			}
		}
		return false;
	}

	static long ari(Properties c, X509Certificate leaf){
		try{
			if(!c.getProperty("ari", "true").equals("false")){
				AcmeClient client = AcmeClient.open(AcmeSettings.directories(c)[0], c.getProperty("route", "auto"));
				return AcmeOrder.nextRenewal(c, leaf, client);
			}
		}
		catch(Exception e){
			Log.log("SERVER", 2, "ACME: renewal information not read: " + e);
		}
		// Used when ari is "false" or reading failed, with no client.
		return AcmeOrder.nextRenewal(c, leaf, null);
	}
}
