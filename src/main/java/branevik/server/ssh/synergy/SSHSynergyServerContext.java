/*
 * Keeps the maximum packet length capped at a small pre-authentication limit on this context from
 * when createEngine runs until loggedIn() clears it. It also gives all contexts one shared, lazily
 * created worker pool. Once that pool is shut down, or the server lifecycle is released first,
 * executor requests fall back to a second shared executor of daemon threads, created at most once.
 */
package branevik.server.ssh.synergy;

import com.sshtools.common.ssh.SecurityLevel;
import com.sshtools.common.ssh.SshException;
import com.sshtools.server.SshServerContext;
import com.sshtools.synergy.nio.ConnectRequestFuture;
import com.sshtools.synergy.nio.ProtocolEngine;
import com.sshtools.synergy.nio.SshEngine;

import branevik.server.Lifecycle;
import branevik.server.ssh.SSHWorkerPool;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SSHSynergyServerContext extends SshServerContext {

    static final int DEFAULT_PREAUTH_PACKET_LENGTH = 8*1024;
    /**
     * Defaults to 8*1024 = 8192 bytes.
     */
    int preauth_packet_length = DEFAULT_PREAUTH_PACKET_LENGTH;
    // While set, the maximum packet length is limited to preauth_packet_length
    volatile boolean capped = false;
    
	public SSHSynergyServerContext(SshEngine engine, SecurityLevel minimumSecurityLevel) throws IOException, SshException {
		super(engine, minimumSecurityLevel);
	}
	
    @Override
    public ProtocolEngine createEngine(ConnectRequestFuture connectFuture) throws IOException {
        	getByteBufferPool();
            ProtocolEngine protocolEngine = super.createEngine(connectFuture);
            capped = true;
            return protocolEngine;
    }

	@Override
	public int getMaximumPacketLength() {
		int max = super.getMaximumPacketLength();
		
		if(capped) {
			// With a parent maximum of 35000 while capped, this returns min(35000, 8192) = 8192.
			return Math.min(max, preauth_packet_length);
		}
		
		return max;
	}
	
	public void loggedIn() {
		capped = false;
	}
	
	static final Object pool_lock = new Object(); 
	static volatile SSHWorkerPool worker_pool = null;

	@Override
	public ExecutorService getExecutorService() {

		// Reading the volatile field once lets a live pool be returned without locking; the checks
		// are repeated under pool_lock so concurrent callers build at most one pool.
		SSHWorkerPool pool = worker_pool;
		if(pool == null || pool.isShutdown()) {
			synchronized(pool_lock) {
				if(worker_pool == null || worker_pool.isShutdown()) {
					// A pool that exists but is shut down is never replaced; only a never-created
					// pool is built, and only before release.
					if(worker_pool == null && !Lifecycle.released) {
						worker_pool = new SSHWorkerPool("SSH-WORKER", 32, 120000L);
						return worker_pool;
					}
					// The shared pool was shut down or the server was released
					return afterRelease();
				} 
				return worker_pool;
			}
		} 
		
		return pool;
	}

	static volatile ExecutorService after_release = null;
	
	static ExecutorService afterRelease( ) {
		ExecutorService e  = after_release;
		if(e != null) {
			return e;
		}
		
		synchronized(pool_lock) {
			if(after_release == null) {
				// Zero core threads with a SynchronousQueue means each task reuses an idle thread
				// or starts a new one, and idle threads end after 5 seconds.
				after_release = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
					    5L, TimeUnit.SECONDS,
					    new SynchronousQueue<Runnable>(), (r)-> {
					    	Thread t = new Thread(r, "SSH-WORKER-released");
					    	t.setDaemon(true);
					    	return t;
					    });
			}
			return after_release;
		}
	}
}
