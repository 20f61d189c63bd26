/*
 * Runs one named thread per manager that queues BaseConnection tasks and keeps at most
 * maxConnections of them started at once. getManager creates, starts and registers a manager on
 * first lookup under a given name. addTask appends work and wakes run, which waits until there is
 * pending work or a finished task, copies the queue, drops finished and never-started aborted
 * tasks, then starts unstarted ones up to the limit. When the loop ends, queued tasks are
 * cancelled and the manager is unregistered.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ConnectionManager extends Thread {

    /**
     * Keyed by thread name and locked on itself in both getManager and removeManager.
     */
    private static Hashtable	instances = new Hashtable();
    private static int		totalConnections = 0;

    private Vector	tasks = new Vector();

    private int	maxConnections = 1;
    private int	activeConnections = 0;

    private boolean stopped = false;
    private boolean hasPending = false;

    /**
     *  Find the connection manager with the given name.
     *  If no manager exists one is created with
     *  the default of only a single simultaneous connection.
     */
    public static final ConnectionManager getManager(String name) {
	synchronized (instances) {
	    ConnectionManager cm = (ConnectionManager) instances.get(name);
	    if (cm == null) {
		cm = new ConnectionManager(name);
                cm.setMaxConnections(1);
		instances.put(name, cm);
	    }
	    return cm;
	}
    }

    private static void removeManager(ConnectionManager cm) {
	synchronized (instances) {
	    instances.remove(cm.getName());
	}
    }

    private ConnectionManager(String name) {
	super(name);
	start();
    }

    public final synchronized void setMaxConnections(int val) {
		if (val < 1)
			throw new IllegalArgumentException("Error in initializing ConnectionManager. The maximum simultaneous connections cannot be <= 0");

		maxConnections = val;
    }
	
    public final boolean addTask(BaseConnection connection) {
	synchronized (this) {
		// Wakes run even when the task is refused, so the loop re-checks its state.
		super.notifyAll();
	    if (stopped) {
		return false;
	    }
	    tasks.addElement(connection);
	    hasPending = true;
	    return true;
	}
    }

    /**
     * Run calls this while holding this monitor; any finished task keeps run from waiting so it
     * gets removed.
     */
    private boolean hasFinishedTask() {
	for (int i = 0; i < tasks.size(); i++) {
	    if (((BaseConnection) tasks.elementAt(i)).isFinished()) {
		return true;
	    }
	}
	return false;
    }

    public final void run() {
	setPriority(Thread.MAX_PRIORITY);
	BaseConnection cons[] = null;
	while (stopped == false) {
		try {
		// Wait for work to manage...
		try {
		    synchronized(this) {
			if (!hasPending && !hasFinishedTask()) {
				wait();
		    }
		    // Cleared after waking, so a task added after the copy below sets it again and forces
		    // another pass.
		    hasPending = false;
		    }
		}
		catch (InterruptedException e) {
		}

	    // Remove completed connections and expired connections that are not running.
	    synchronized (this) {
		// Working on a copy lets the loops below call connection methods without holding this
		// monitor.
		cons = new BaseConnection[tasks.size()];
		tasks.copyInto(cons);
	    }
	    for (int i = 0; i < cons.length; i++) {
		if (cons[i].isFinished()) {
		    tasks.removeElement(cons[i]);
		    cons[i] = null;
			// A finished task frees a slot in both the per-manager and the global count.
			activeConnections--;
			totalConnections--;
		} 
		else if (cons[i].isStarted() == false && cons[i].isAborted()) {
		    // An aborted task that never started took no slot, so the counts stay unchanged.
		    tasks.removeElement(cons[i]);
		    cons[i] = null;
		}
	    }

	    // Start pending connections
	    for (int i = 0; i < cons.length &&
			  activeConnections < maxConnections; i++) {
		// Null entries were removed above; with maxConnections 2 and one active, only the first
		// unstarted entry starts this pass.
		if (cons[i] != null && !cons[i].isStarted()) {
		    cons[i].startWith(this);
		    activeConnections++;
		    totalConnections++;
		}
	    }
		}
		catch (Throwable ex) {
		
		}
	}
	// Clean up remaining connections
	synchronized (this) {
	    for (int i = 0; i < tasks.size(); i++) {
		((BaseConnection) tasks.elementAt(i)).cancel();
	    }
	    tasks.removeAllElements();
	}
	removeManager(this);
    }

}
