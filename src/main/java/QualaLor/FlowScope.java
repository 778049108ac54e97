package QualaLor;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

// The live fork and join state of one flow scope: the whole job, or one loop.
//
// A FlowPath is one running copy of the items, with the stack of forks it was
// created under. A Fork is one branch action. A Join collects the paths that
// arrived at one joiner.
//
// Loops get their own scope, nested under the scope they were started from;
// passScope() finds the nearest enclosing loop scope.
//
// Tracker shape (Properties "flow" plus two plain keys on the tracker):
//   flow_version                  "2"
//   flow_fork_counter             numeric suffix of the last fork id
//   flow -> forks   (Vector of Properties): scope, id, task, mode, total,
//           state(open|closed), errors, in_loop, ports -> (Vector of Properties):
//           port, target, sent, state(running|waiting|parked|ended|joined), and
//           for waiting ports the fork string and (when save_lists) the items.
//   flow -> joins   (Vector of Properties): scope, task, arrived, waiting, in_loop.
// Open forks are listed; of the closed ones only the latest per task. Each row
// carries its scope id, and each scope replaces only its own rows.
public class FlowScope
{
	// Process-wide so scope ids never collide across jobs.
	static int scope_counter=0;

	public String id;

	// One level of a path's fork stack: the fork and the port the path left by.
	public static class Seg
	{
		public Fork fork;
		public int port;

		public Seg(Fork fork,int port)
		{
			this.fork=fork;
			this.port=port;
		}
	}

	// One fork action. order is the fork's creation number; joins order their
	// arrivals by it, so the merge order does not depend on when each branch
	// happened to finish. joined_ports marks ports whose paths were absorbed
	// by a join.
	public static class Fork
	{
		public String id="";
		public int order=0;
		public String task="";
		public String mode="parallel";
		public int total=0;
		public boolean closed=false;
		public int errors=0;
		public Vector waiting=new Vector();      // FlowPaths waiting behind a sequential fork
		public Hashtable targets=new Hashtable();// port ("0") -> connection id
		public HashSet joined_ports=new HashSet();// ports whose paths were absorbed by a join
		public Hashtable sent=new Hashtable();   // port ("0") -> number of items sent
	}

	// One path's arrival at a joiner.
	public static class Arrival
	{
		public FlowPath path;
		public String joiner="";
		public Vector items;             // the items the path brought
		public long time=0;
		public String result=null;       // "continue" | "fail" | "end" -- set once
		public Vector merged=null;       // merged items of the release
		public String reason=null;
		public String note=null;         // explanation of a timeout or stalemate release
		public int joined=0;             // number of arrivals combined by the release
		public Properties row=null;      // the arrival's tracker row, if any
	}

	// Every arrival at one joiner that is still parked.
	public static class Join
	{
		public String joiner="";
		public Vector arrivals=new Vector();
		public long first=0;             // time of the first arrival
	}

	public FlowGraph graph;
	public FlowScope parent;
	public Vector tasks;
	public Vector queue;     // where this scope's paths are queued
	public Properties tracker;
	public String loop_id;   // which loop this scope is for (null outside loops)
	public boolean save_lists=true;

	public Vector paths=new Vector();     // every FlowPath this scope created
	public Vector forks=new Vector();
	public Hashtable joins=new Hashtable();
	public Vector ended_lists=new Vector();
	public Vector errors=new Vector();
	public Vector unhandled=new Vector();

	// Target of the first break in this scope, if any.
	public String break_target=null;

	int path_seq=0;  // sequence number of the last new path
	int local_forks=0;  // id source when there is no tracker to keep the count

	public static final String JOIN_RELEASED="join_released";
	public static final String JOIN_ITEMS="join_items";
	public static final String JOIN_FORKS="join_forks";
	public static final String JOIN_REASON="join_reason";

	FlowScope(Vector queue,FlowScope parent,Vector tasks,Properties tracker,String loop_id)
	{
		// The counter is static and shared by every scope in the process, so it is guarded by the
		// class lock. Example: the third scope created gets "s3".
		synchronized(FlowScope.class)
		{
			id="s"+(++scope_counter);
		}
		// A null queue is replaced by a private Vector so queuePath never needs a null check.
		this.queue=(queue==null?new Vector():queue);
		this.parent=parent;
		this.tasks=tasks;
		this.tracker=tracker;
		this.loop_id=loop_id;
		if(parent!=null)
			save_lists=parent.save_lists;
		// Nested scopes over the same task list share the parent's graph.
		if(parent!=null&&parent.tasks==tasks&&parent.graph!=null)
			this.graph=parent.graph;
		else
			this.graph=new FlowGraph(tasks);
	}

	public static FlowScope root(Vector queue,Vector tasks,Properties tracker)
	{
		return new FlowScope(queue,null,tasks,tracker,null);
	}

	public static FlowScope nested(Vector queue,FlowPath from,Vector tasks,Properties tracker)
	{
		return new FlowScope(queue,from==null?null:from.scope,tasks,tracker,null);
	}

	// The nearest scope, this one included, that belongs to a loop, or null
	// if there isn't one.
	public FlowScope passScope()
	{
		FlowScope s=this;
		while(s!=null)
		{
			if(s.loop_id!=null)
				return s;
			s=s.parent;
		}
		return null;
	}

	public static FlowScope pass(Vector queue,FlowPath from,Vector tasks,Properties tracker,String loop_id)
	{
		return new FlowScope(queue,from==null?null:from.scope,tasks,tracker,loop_id);
	}

	public synchronized FlowPath newPath(FlowPath from,Vector items)
	{
		FlowPath p=new FlowPath();
		p.scope=this;
		p.seq=(++path_seq);
		if(from!=null)
			p.loops=new Vector(from.loops); // a copy is in every loop its parent was in
		p.items=(items==null?new Vector():items);
		paths.addElement(p);
		return p;
	}

	// Adds pend to the queue and wakes whoever waits on it.
	public static void queue(Vector q,Properties pend)
	{
		// Vector.addElement locks on its own, but notifyAll must be called while holding q's
		// monitor, hence the block.
		q.addElement(pend);
		synchronized(q)
		{
			q.notifyAll();
		}
	}

	public void queuePath(FlowPath p,String target,Vector items)
	{
		Vector connections=new Vector();
		Properties connection=new Properties();
		connection.put("type","success");
		connection.put("connectionID",target==null?"":target);
		connections.addElement(connection);
		Properties pend=new Properties();
		pend.put("connections2",connections);
		pend.put("new_items",items==null?new Vector():items);
		pend.put("path",p);
		queue(queue,pend);
	}

	// Queues each started path at its current position with its items.
	void queueAll(Vector started)
	{
		for(int x=0;x<started.size();x++)
		{
			FlowPath p=(FlowPath)started.elementAt(x);
			queuePath(p,p.at,p.items);
		}
	}

	/**
	 * With a tracker, the counter lives on the tracker, so scopes sharing that tracker and a
	 * resumed run keep counting from the saved value. Example: "4" gives "f5". An unreadable value
	 * counts as 0 and gives "f1".
	 */
	String nextForkId()
	{
		int n=0;
		if(tracker==null)
		{
			n=(++local_forks);
		}
		else
		{
			synchronized(tracker)
			{
				try
				{
					n=Integer.parseInt(tracker.getProperty("flow_fork_counter","0"));
				}
				catch(Exception e)
				{
				}
				n++;
				tracker.put("flow_fork_counter",""+n);
			}
		}
		return "f"+n;
	}

	/**
	 * Reads the number after the first character. Example: "f12" gives 12. An id that is not that
	 * shape gives 0.
	 */
	static int forkOrder(String id)
	{
		try
		{
			return Integer.parseInt(id.substring(1));
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	// Make a fork. Each port is {port, target connection id, items}. The
	// parent path ends and its children continue from the targets. A parallel
	// fork starts every child now; a sequential fork starts the first and
	// parks the rest in fork.waiting until their turn.
	public Fork fork(FlowPath parent,String task_id,String mode,Vector ports)
	{
		// Each ports entry must be an Object[] of {Integer port, String target, Vector items or
		// null}. Any other shape throws ClassCastException.
		Vector start=new Vector();
		Fork f=new Fork();
		synchronized(this)
		{
		f.id=nextForkId();
		f.order=forkOrder(f.id);
		f.task=(task_id==null?"":task_id);
		f.mode=("sequential".equalsIgnoreCase(mode)?"sequential":"parallel");
		f.total=ports.size();
		forks.addElement(f);
		// The parent ends with natural=false, so its items never reach ended_lists. The children
		// take their items from the port entries instead.
		endLocked(parent,null,false);  // ends the parent path
		for(int x=0;x<ports.size();x++)
		{
			Object[] o=(Object[])ports.elementAt(x);
			int port=((Integer)o[0]).intValue();
			Vector items=(o[2]==null?new Vector():(Vector)o[2]);
			FlowPath child=newPath(parent,items);
			// Each child gets its own copy of the stack, so pushing its Seg does not touch the
			// parent or its siblings.
			child.forks=new Vector(parent.forks);
			child.forks.addElement(new Seg(f,port));
			child.at=(String)o[1];
			f.targets.put(""+port,child.at);
			f.sent.put(""+port,""+items.size());
			// start holds the first child, so in sequential mode every later child is parked in
			// f.waiting with state "waiting".
			if(f.mode.equals("sequential")&&start.size()>0)
			{
				child.state="waiting";
				f.waiting.addElement(child);
			}
			else
			{
				start.addElement(child);
			}
		}
		// A fork with no ports has no branch that could ever close it, so it is marked closed at
		// once.
		if(ports.size()==0)
			f.closed=true;
		publishLocked();
		}
		// Paths are queued outside the lock.
		queueAll(start);
		return f;
	}

	// A path stopped. final_items are what it carries; natural ends inside a
	// loop scope are kept for passItems().
	public void ended(FlowPath p,Vector final_items,boolean natural)
	{
		Vector start;
		synchronized(this)
		{
			// A path that already ended must not end twice.
			if(p.state.equals("ended"))
				return;
			endLocked(p,final_items,natural);
			start=advanceLocked();
			publishLocked();
		}
		queueAll(start);
	}

	// Caller holds the lock.
	void endLocked(FlowPath p,Vector final_items,boolean natural)
	{
		// This guard makes endLocked safe to call twice. The fork parent and joined arrivals can
		// already be ended.
		if(p.state.equals("ended"))
			return;
		p.state="ended";
		p.parked_at="";
		// Only natural ends in a loop scope with non-null items count toward passItems().
		if(natural&&loop_id!=null&&final_items!=null)
			ended_lists.addElement(final_items);
		// Errors move to the scope before the path lets go of its items.
		errors.addAll(p.errors);
		unhandled.addAll(p.unhandled);
		// An ended path no longer holds its items.
		p.items=null;
	}

public synchronized void breakTo(String target)
	{
		if(break_target==null)
			break_target=target;  // first break wins; later ones are moot
	}

	public synchronized Vector passItems()
	{
		return FlowMerge.merge(ended_lists,"union");
	}

	// ---- joins -------------------------------------------------------

	static boolean inFork(FlowPath p,Fork f)
	{
		for(int x=0;x<p.forks.size();x++)
		{
			if(((Seg)p.forks.elementAt(x)).fork==f)
				return true;
		}
		return false;
	}

	// Is this path on the given port (of fork f)?
	static boolean onPort(FlowPath p,Fork f,int port)
	{
		for(int x=0;x<p.forks.size();x++)
		{
			Seg s=(Seg)p.forks.elementAt(x);
			if(s.fork==f&&s.port==port)
				return true;
		}
		return false;
	}

	// Start the next waiting path of every fork that has no running path.
	// Returns the paths to queue.
	Vector advanceLocked()
	{
		// A fork is busy only while one of its paths is running. Parked and waiting paths do not
		// count, so a sequential branch parked at a joiner lets the next branch start. At most one
		// waiting path starts per fork per call.
		Vector start=new Vector();
		for(int x=0;x<forks.size();x++)
		{
			Fork f=(Fork)forks.elementAt(x);
			if(f.waiting.size()==0)
				continue;
			boolean busy=false;
			for(int xx=0;!busy&&xx<paths.size();xx++)
			{
				FlowPath p=(FlowPath)paths.elementAt(xx);
				if(p.state.equals("running")&&inFork(p,f))
					busy=true;
			}
			if(!busy)
			{
				FlowPath next=(FlowPath)f.waiting.remove(0);
				next.state="running";
				start.addElement(next);
			}
		}
		return start;
	}

	// A path arrives at a joiner and parks there.
	public Arrival arrive(FlowPath p,String joiner,Vector items)
	{
		return arrive(p,joiner,items,null);
	}

	// row is the arriving item's tracker row, if any.
	public Arrival arrive(FlowPath p,String joiner,Vector items,Properties row)
	{
		// p.at is set to the joiner so that matters() and a later resume see the path at the
		// joiner.
		Arrival a=new Arrival();
		a.row=row;
		Vector start;
		synchronized(this)
		{
			Join j=(Join)joins.get(joiner);
			if(j==null)
			{
				j=new Join();
				j.joiner=joiner;
				joins.put(joiner,j);
			}
			a.path=p;
			a.joiner=joiner;
			a.items=(items==null?new Vector():items);
			a.time=System.currentTimeMillis();
			if(j.arrivals.size()==0)
				j.first=a.time;
			j.arrivals.addElement(a);
			p.state="parked";
			p.parked_at=joiner;
			p.at=joiner;
			// A path that parks may free its sequential fork, so the next waiting branch can start
			// here.
			start=advanceLocked();
			publishLocked();
		}
		queueAll(start);
		return a;
	}

	// Take an arrival back out of its join, e.g. when its path stopped while
	// waiting.
	public synchronized void withdraw(Arrival a)
	{
		Join j=(Join)joins.get(a.joiner);
		if(j==null)
			return;
		j.arrivals.remove(a);
		if(j.arrivals.size()==0)
			joins.remove(a.joiner);
		publishLocked();
	}

	// Called repeatedly for a waiting arrival. Releases the join when it is
	// ready, timed out, or the earliest join of a stalemate. Returns the
	// arrival's result, or null while it has to keep waiting.
	public String pollJoin(Arrival a,long timeout_ms,boolean continue_on_timeout,boolean fail_on_error,String merge)
	{
		Vector start=new Vector();
		String result;
		synchronized(this)
		{
			// result is set only once, so repeated polls after a release return the same answer.
			if(a.result!=null)
				return a.result;
			Join j=(Join)joins.get(a.joiner);
			// If the join is gone, or this arrival has left it, the arrival was withdrawn.
			if(j==null||!j.arrivals.contains(a))
			{
				// no longer in the join: go on with its own items
				a.result="continue";
				a.merged=a.items;
				return a.result;
			}
			if(readyLocked(j))
			{
				start=releaseLocked(j,merge,fail_on_error,null,null);
			}
			else if(timeout_ms>0&&System.currentTimeMillis()-j.first>=timeout_ms)
			{
				// The seconds use integer division. Example: 1500 ms reads "1 second(s)".
				String why="The join timed out after "+(timeout_ms/1000)+" second(s) with "+j.arrivals.size()+" branch(es) arrived.";
				// With continue_on_timeout, no fail reason is passed, so the release fails only
				// through fail_on_error.
				start=releaseLocked(j,merge,fail_on_error,(continue_on_timeout?null:why),why);
			}
			else if(stalemateLocked()&&earliestLocked()==j)
			{
				start=releaseLocked(j,merge,fail_on_error,null,"Every branch of this run is waiting at a joiner, so the joiner that was reached first goes on with what arrived.");
			}
			result=a.result;
		}
		queueAll(start);
		return result;
	}

	// Number of live paths the join at this joiner still waits for.
	public synchronized int waitingFor(String joiner)
	{
		Join j=(Join)joins.get(joiner);
		if(j==null)
			return(0);
		int n=0;
		for(int x=0;x<paths.size();x++)
		{
			if(matters((FlowPath)paths.elementAt(x),j))
				n++;
		}
		return(n);
	}

	// A live path matters to a join when it shares its outermost fork with an
	// arrival and the join is reachable from where the path stands -- a branch
	// already past the join can never arrive.
	boolean matters(FlowPath p,Join j)
	{
		if(p.state.equals("ended"))
			return(false);
		// Paths already parked at this joiner have arrived and are not waited for.
		if(p.state.equals("parked")&&p.parked_at.equals(j.joiner))
			return(false);
		if(p.forks.size()==0)
			return(false);  // a path outside every fork
		Fork outer=((Seg)p.forks.elementAt(0)).fork;
		boolean shares=false;
		for(int x=0;!shares&&x<j.arrivals.size();x++)
		{
			FlowPath ap=((Arrival)j.arrivals.elementAt(x)).path;
			if(ap.forks.size()>0&&((Seg)ap.forks.elementAt(0)).fork==outer)
				shares=true;
		}
		if(!shares)
			return(false);
		String pos=(p.state.equals("parked")?p.parked_at:p.at);
		return graph.reaches(pos,j.joiner);
	}

	boolean readyLocked(Join j)
	{
		if(j.arrivals.size()==0)
			return(false);  // a join nobody is at never releases
		for(int x=0;x<paths.size();x++)
		{
			if(matters((FlowPath)paths.elementAt(x),j))
				return(false);
		}
		return(true);
	}

	// Stalemate: every live path is parked at some join, yet no join is
	// ready. Then the join that was reached first releases with what arrived.
	boolean stalemateLocked()
	{
		boolean any=false;
		for(int x=0;x<paths.size();x++)
		{
			FlowPath p=(FlowPath)paths.elementAt(x);
			if(p.state.equals("ended"))
				continue;
			if(!p.state.equals("parked"))
				return(false);  // running or waiting work is still coming
			any=true;
		}
		if(!any)
			return(false);  // nothing alive at all: already finished
		Enumeration e=joins.elements();
		while(e.hasMoreElements())
		{
			if(readyLocked((Join)e.nextElement()))
				return(false);  // that join releases on its own
		}
		return(true);
	}

	Join earliestLocked()
	{
		Join best=null;
		Enumeration e=joins.elements();
		while(e.hasMoreElements())
		{
			Join j=(Join)e.nextElement();
			if(j.arrivals.size()==0)
				continue;
			// The comparison is strict, so on equal first times the join the Hashtable enumerates
			// first wins.
			if(best==null||j.first<best.first)
				best=j;
		}
		return(best);
	}

	// ---- releasing ---------------------------------------------------

	// Compare two fork stacks: the one under the earlier fork (lower order,
	// then lower port) sorts first; a shorter prefix sorts before a longer one.
	static int compareStacks(Vector a,Vector b)
	{
		int n=Math.min(a.size(),b.size());
		for(int x=0;x<n;x++)
		{
			Seg sa=(Seg)a.elementAt(x);
			Seg sb=(Seg)b.elementAt(x);
			if(sa.fork!=sb.fork)
				return(sa.fork.order-sb.fork.order);
			if(sa.port!=sb.port)
				return(sa.port-sb.port);
		}
		return(a.size()-b.size());
	}

	// Release every arrival of a join. Arrivals are ordered by fork stack,
	// then arrival time, so the merge order does not depend on which branch
	// finished first. The first arrival survives with the merged items; the
	// others end.
	Vector releaseLocked(Join j,final String merge,boolean fail_on_error,String fail_reason,String note)
	{
		// Sorting a copy leaves j.arrivals in arrival order until it is cleared below.
		Vector arr=new Vector(j.arrivals);
		Collections.sort(arr,new java.util.Comparator()
		{
			public int compare(Object o1,Object o2)
			{
				Arrival a=(Arrival)o1,b=(Arrival)o2;
				int c=compareStacks(a.path.forks,b.path.forks);
				if(c!=0)
					return(c);
				return(a.time<b.time?-1:(a.time>b.time?1:0));
			}
		});
		Vector lists=new Vector();
		for(int x=0;x<arr.size();x++)
			lists.addElement(((Arrival)arr.elementAt(x)).items);
		Vector merged=FlowMerge.merge(lists,merge);
		// The survivor continues in the fork levels all arrivals have in
		// common; the levels below are absorbed, with their errors.
		Arrival first=(Arrival)arr.elementAt(0);
		// common is the shared prefix of all stacks, where both fork and port must match. Example:
		// [f1:0,f2:0] and [f1:0,f2:1] give common=1.
		int common=first.path.forks.size();
		for(int x=1;x<arr.size();x++)
		{
			Vector s=((Arrival)arr.elementAt(x)).path.forks;
			int n=0;
			while(n<common&&n<s.size()&&((Seg)first.path.forks.elementAt(n)).fork==((Seg)s.elementAt(n)).fork
				&&((Seg)first.path.forks.elementAt(n)).port==((Seg)s.elementAt(n)).port)
				n++;
			common=n;
		}
		HashSet arrived=new HashSet();
		for(int x=0;x<arr.size();x++)
			arrived.add(((Arrival)arr.elementAt(x)).path);
		// The prefix is copied, so popping from stack never changes first.path.forks before it is
		// replaced.
		Vector stack=new Vector(first.path.forks.subList(0,common));
		HashSet below=new HashSet();
		int fork_errors=0;
		for(int x=0;x<arr.size();x++)
		{
			Vector s=((Arrival)arr.elementAt(x)).path.forks;
			for(int xx=common;xx<s.size();xx++)
			{
				Seg seg=(Seg)s.elementAt(xx);
				seg.fork.joined_ports.add(""+seg.port);
				// below is a set, so each absorbed fork adds its errors once, however many
				// arrivals pass through it.
				if(below.add(seg.fork))
					fork_errors+=seg.fork.errors;
			}
		}
		// Keep the next fork level when paths outside this join still run in it.
		boolean kept_div=false;
		// Keeping the divergent level leaves the survivor attached to a fork that other paths
		// still run in. The outer levels are then kept too.
		if(first.path.forks.size()>common)
		{
			Seg div=(Seg)first.path.forks.elementAt(common);
			if(liveOutside(div.fork,arrived))
			{
				stack.addElement(div);
				kept_div=true;
			}
		}
		// Otherwise drop the outer levels no other live path still runs in.
		while(!kept_div&&stack.size()>0)
		{
			Seg last=(Seg)stack.lastElement();
			if(liveOutside(last.fork,arrived))
				break;
			stack.removeElementAt(stack.size()-1);
			last.fork.joined_ports.add(""+last.port);
			if(below.add(last.fork))
				fork_errors+=last.fork.errors;
		}
		Object[] below_forks=below.toArray();
		for(int x=0;x<below_forks.length;x++)
		{
			Fork f=(Fork)below_forks[x];
			if(!liveOutside(f,arrived))
				f.closed=true;  // no other live path runs in it
		}
		Vector errs=new Vector();
		Vector unhandled_errs=new Vector();
		for(int x=0;x<arr.size();x++)
		{
			errs.addAll(((Arrival)arr.elementAt(x)).path.errors);
			unhandled_errs.addAll(((Arrival)arr.elementAt(x)).path.unhandled);
		}
		// A timeout fail_reason always fails. Otherwise failure needs fail_on_error plus an error
		// on an arrival or an absorbed fork.
		boolean failed=(fail_reason!=null)||(fail_on_error&&(errs.size()>0||fork_errors>0));
		first.merged=merged;
		first.joined=arr.size();
		first.result=(failed?"fail":"continue");
		first.reason=(fail_reason!=null?fail_reason:(failed?("A joined branch failed"+(errs.size()>0?": "+errs.elementAt(0):".")):null));
		first.note=note;
		first.path.forks=stack;
		first.path.errors=errs;
		first.path.unhandled=unhandled_errs;
		// The survivor is marked running but not queued here. The caller goes on with
		// first.merged.
		first.path.state="running";
		first.path.parked_at="";
		for(int x=1;x<arr.size();x++)
		{
			Arrival a=(Arrival)arr.elementAt(x);
			a.result="end";
			a.joined=arr.size();
			// its errors went to the survivor
			a.path.errors=new Vector();
			a.path.unhandled=new Vector();
			endLocked(a.path,null,false);
		}
		// This must run after first.path.forks is replaced, so the saved JOIN_FORKS is the stack
		// after the join.
		markReleasedRowsLocked(first,arr,merged);
		j.arrivals.removeAllElements();
		joins.remove(j.joiner);
		Vector start=advanceLocked();  // a freed sequential fork may start its next path
		publishLocked();
		return start;
	}

	// Mark the ended arrivals' rows done and record the release on the
	// survivor's row so a resume can restore it.
	void markReleasedRowsLocked(Arrival first,Vector arr,Vector merged)
	{
		if(tracker==null)
			return;
		synchronized(tracker)
		{
			// Starts at 1 because only the absorbed arrivals' rows are marked done.
			for(int x=1;x<arr.size();x++)
			{
				Arrival a=(Arrival)arr.elementAt(x);
				if(a.row!=null)
					a.row.put("status","done");
			}
			Properties row=first.row;
			if(row==null)
				return;
			row.put(JOIN_RELEASED,"true");
			row.put(JOIN_FORKS,first.path.forkString());
			if(save_lists)
				row.put(JOIN_ITEMS,merged);
			// A release that continues removes a reason left by an earlier failed release on the
			// same row.
			if("fail".equals(first.result)&&first.reason!=null)
				row.put(JOIN_REASON,first.reason);
			else
				row.remove(JOIN_REASON);
		}
	}

	public static void clearReleasedRow(Properties row)
	{
		if(row==null)
			return;
		row.remove(JOIN_RELEASED);
		row.remove(JOIN_ITEMS);
		row.remove(JOIN_FORKS);
		row.remove(JOIN_REASON);
	}

	// Does anything still alive run under fork f, besides the given paths?
	boolean liveOutside(Fork f,HashSet except)
	{
		for(int x=0;x<paths.size();x++)
		{
			FlowPath p=(FlowPath)paths.elementAt(x);
			if(p.state.equals("ended")||except.contains(p))
				continue;
			if(inFork(p,f))
				return(true);
		}
		return(false);
	}

	// ---- tracker projection ------------------------------------------

	// State of one port: running wins over parked, parked over waiting; a
	// finished port is "joined" when a join absorbed it, else "ended".
	String portState(Fork f,int port)
	{
		// A port with no path left is "ended" unless a join absorbed it.
		String state="ended";
		for(int x=0;x<paths.size();x++)
		{
			FlowPath p=(FlowPath)paths.elementAt(x);
			if(!onPort(p,f,port))
				continue;
			if(p.state.equals("running"))
				return("running");
			if(p.state.equals("parked"))
				state="parked";
			else if(p.state.equals("waiting")&&!state.equals("parked"))
				state="waiting";
		}
		if(state.equals("ended")&&f.joined_ports.contains(""+port))
			return("joined");
		return(state);
	}

	void publishLocked()
	{
		if(tracker==null)
			return;
		Vector fork_rows=new Vector();
		Hashtable latest_closed=new Hashtable();
		for(int x=0;x<forks.size();x++)
		{
			Fork f=(Fork)forks.elementAt(x);
			// Published state comes from live paths, not from f.closed. Closed forks are reduced
			// to the highest order per task.
			if(!liveOutside(f,new HashSet()))
			{
				Fork prev=(Fork)latest_closed.get(f.task);
				if(prev==null||prev.order<f.order)
					latest_closed.put(f.task,f);
				continue;
			}
			fork_rows.addElement(forkRow(f,"open"));
		}
		Enumeration ce=latest_closed.elements();
		while(ce.hasMoreElements())
			fork_rows.addElement(forkRow((Fork)ce.nextElement(),"closed"));
		Vector join_rows=new Vector();
		Enumeration e2=joins.elements();
		while(e2.hasMoreElements())
		{
			Join j=(Join)e2.nextElement();
			if(j.arrivals.size()==0)
				continue;
			Properties row=new Properties();
			row.put("scope",id);
			row.put("task",j.joiner);
			row.put("arrived",""+j.arrivals.size());
			int waiting=0;
			for(int x=0;x<paths.size();x++)
			{
				if(matters((FlowPath)paths.elementAt(x),j))
					waiting++;
			}
			row.put("waiting",""+waiting);
			// in_loop is set when this scope or any enclosing scope is a loop. restoreForks skips
			// such rows.
			if(passScope()!=null)
				row.put("in_loop","true");
			join_rows.addElement(row);
		}
		synchronized(tracker)
		{
			// A missing flow entry, or one that is not a Properties, is replaced with a fresh one.
			Properties flow=(tracker.get("flow") instanceof Properties?(Properties)tracker.get("flow"):new Properties());
			tracker.put("flow",flow);
			tracker.put("flow_version","2");
			replaceRows(flow,"forks",fork_rows);
			replaceRows(flow,"joins",join_rows);
		}
	}

	Properties forkRow(Fork f,String state)
	{
		Properties row=new Properties();
		row.put("scope",id);
		row.put("id",f.id);
		row.put("task",f.task);
		row.put("mode",f.mode);
		row.put("total",""+f.total);
		row.put("state",state);
		row.put("errors",""+f.errors);
		if(passScope()!=null)
			row.put("in_loop","true");
		Vector ports=new Vector();
		Object[] keys=f.targets.keySet().toArray();
		java.util.Arrays.sort(keys,new java.util.Comparator()
		{
			public int compare(Object o1,Object o2)
			{
				// Port keys are numeric strings, so they sort by number. Example: "10" comes after
				// "2".
				return(Integer.parseInt(o1.toString())-Integer.parseInt(o2.toString()));
			}
		});
		for(int x=0;x<keys.length;x++)
		{
			int port=Integer.parseInt(keys[x].toString());
			Properties p=new Properties();
			p.put("port",""+port);
			p.put("target",""+f.targets.get(keys[x]));
			// sent is not restored by restoreForks, so after a resume it publishes as "0".
			p.put("sent",(f.sent.containsKey(keys[x])?""+f.sent.get(keys[x]):"0"));
			String ps=portState(f,port);
			p.put("state",ps);
			if(ps.equals("waiting"))
			{
				for(int xx=0;xx<f.waiting.size();xx++)
				{
					FlowPath w=(FlowPath)f.waiting.elementAt(xx);
					// If several waiting paths share a port, the last one's entries overwrite the
					// earlier ones.
					if(onPort(w,f,port))
					{
						p.put("forks",w.forkString());
						if(save_lists&&w.items!=null)
							p.put("items",w.items);
					}
				}
			}
			ports.addElement(p);
		}
		row.put("ports",ports);
		return(row);
	}

	void replaceRows(Properties flow,String key,Vector rows)
	{
		// Only rows tagged with this scope's id are removed. Other scopes' rows and entries that
		// are not Properties stay.
		Vector v=(flow.get(key) instanceof Vector?(Vector)flow.get(key):new Vector());
		flow.put(key,v);
		for(int x=v.size()-1;x>=0;x--)
		{
			Object o1=v.elementAt(x);
			if(o1 instanceof Properties&&id.equals(((Properties)o1).getProperty("scope")))
				v.removeElementAt(x);
		}
		v.addAll(rows);
	}

	// Removes this scope's rows from the tracker.
	public void unpublish()
	{
		if(tracker==null)
			return;
		// Locks this before tracker, the same order as publishLocked, nextForkId and
		// markReleasedRowsLocked use under the scope lock.
		synchronized(this)
		{
			synchronized(tracker)
			{
				if(!(tracker.get("flow") instanceof Properties))
					return;
				Properties flow=(Properties)tracker.get("flow");
				replaceRows(flow,"forks",new Vector());
				replaceRows(flow,"joins",new Vector());
			}
		}
	}

	// ---- resume --------------------------------------------------------

	Fork forkById(String fid)
	{
		for(int x=0;x<forks.size();x++)
		{
			Fork f=(Fork)forks.elementAt(x);
			if(f.id.equals(fid))
				return(f);
		}
		Fork f=new Fork();
		f.id=fid;
		f.order=forkOrder(fid);
		forks.addElement(f);
		return(f);
	}

	/**
	 * Parses a comma-separated "id:port" list. Example: "f3:0,f7:2" gives two Segs. Entries with
	 * no id, no colon or a port that is not a number are skipped silently.
	 */
	Vector parseForks(String s)
	{
		Vector v=new Vector();
		if(s==null||s.trim().equals(""))
			return(v);
		String[] parts=s.split(",");
		for(int x=0;x<parts.length;x++)
		{
			String part=parts[x].trim();
			int i=part.lastIndexOf(':');
			if(i<=0)
				continue;
			try
			{
				v.addElement(new Seg(forkById(part.substring(0,i)),Integer.parseInt(part.substring(i+1))));
			}
			catch(Exception e)
			{
			}
		}
		return(v);
	}

	public synchronized FlowPath restorePath(String fork_string,Vector items,String at)
	{
		FlowPath p=newPath(null,items);
		p.forks=parseForks(fork_string);
		p.at=(at==null?"":at);
		return(p);
	}

	public FlowPath restoreRow(Properties row,Vector items)
	{
		// The row's connectionId is the path's resume position.
		String at=row.getProperty("connectionId","");
		if(!row.getProperty(JOIN_RELEASED,"").equals("true"))
			return(restorePath(row.getProperty("forks",""),items,at));
		// When the merged items were not saved, the survivor resumes with the items passed in.
		Vector merged=row.get(JOIN_ITEMS) instanceof Vector?(Vector)row.get(JOIN_ITEMS):items;
		FlowPath p=restorePath(row.getProperty(JOIN_FORKS,""),merged,at);
		p.released_join=at;
		p.released_reason=row.getProperty(JOIN_REASON);
		return p;
	}

	// Restore the forks and their waiting paths from a saved flow record.
	// Returns a problem message when waiting items were not saved.
	public synchronized String restoreForks(Object flow_obj)
	{
		if(!(flow_obj instanceof Properties))
			return(null);
		Object rows_obj=((Properties)flow_obj).get("forks");
		if(!(rows_obj instanceof Vector))
			return(null);
		Vector rows=(Vector)rows_obj;
		String problem=null;
		for(int x=0;x<rows.size();x++)
		{
			if(!(rows.elementAt(x) instanceof Properties))
				continue;
			Properties row=(Properties)rows.elementAt(x);
			if(row.getProperty("in_loop","").equals("true"))
				continue; // rows from loops are skipped
			Fork f=forkById(row.getProperty("id",""));
			f.task=row.getProperty("task","");
			f.mode=row.getProperty("mode","parallel");
			f.closed=row.getProperty("state","").equals("closed");
			try
			{
				f.total=Integer.parseInt(row.getProperty("total","0"));
			}
			catch(Exception e)
			{
			}
			if(!(row.get("ports") instanceof Vector))
				continue;
			Vector ports=(Vector)row.get("ports");
			for(int xx=0;xx<ports.size();xx++)
			{
				if(!(ports.elementAt(xx) instanceof Properties))
					continue;
				Properties port=(Properties)ports.elementAt(xx);
				f.targets.put(port.getProperty("port","0"),port.getProperty("target",""));
				if(port.getProperty("state","").equals("waiting"))
				{
					if(!(port.get("items") instanceof Vector))
					{
						// Only the message is kept. The loop goes on restoring the other rows.
						problem="This run was inside a sequential Branch when it stopped, and its waiting branches were not saved (branevik.qualalor.store_job_items is off).";
					}
					else
					{
						// Restored waiting paths have no parent, so they carry no loops.
						FlowPath w=newPath(null,(Vector)port.get("items"));
						w.forks=parseForks(port.getProperty("forks",""));
						w.at=port.getProperty("target","");
						w.state="waiting";
						f.waiting.addElement(w);
					}
				}
			}
		}
		return(problem);
	}

	// Deep copy of a flow record without its "items", "current" and
	// "produced" entries.
	public static Object reducedFlow(Object o)
	{
		if(o instanceof Properties)
		{
			Properties src=(Properties)o;
			Properties copy=new Properties();
			Enumeration keys=src.keys();
			while(keys.hasMoreElements())
			{
				Object key=keys.nextElement();
				if(key.equals("items")||key.equals("current")||key.equals("produced"))
					continue;
				Object val=reducedFlow(src.get(key));
				if(val!=null)
					copy.put(key,val);
			}
			return(copy);
		}
		else if(o instanceof Vector)
		{
			Vector src=(Vector)o;
			Vector copy=new Vector();
			for(int x=0;x<src.size();x++)
				copy.addElement(reducedFlow(src.elementAt(x)));
			return(copy);
		}
		return(o);
	}

	// Start restored waiting paths that may run now and republish.
	public void resume()
	{
		Vector start;
		synchronized(this)
		{
			// Restored forks have no running paths, so each fork with restored waiting paths
			// starts its first one here.
			start=advanceLocked();  // restored waiting heads start
			publishLocked();
		}
		queueAll(start);
	}
}
