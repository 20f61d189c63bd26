package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The script, timer and loader engine of one markup page (HtmlPage.getDocumentStyle). The page
 * queues on it what its elements ask for: event scripts of the body and of form fields, the
 * scripts the browser's screens write for their menu pages (BaseScreen.appendText), and the
 * links a long press follows. A job is a script, a run of mwl.name(args) calls (an optional
 * "javascript:" in front is dropped), a "#name" anchor, or a URL (with a scheme, or from "/")
 * that is loaded in the browser with the element's target; other script is left alone.
 * <p>
 * Queued jobs wait until the page has been laid out and shown (start), and run in the order they
 * were queued on the engine's own thread, which ends when nothing is left. suspend and resume
 * hold and release them while the page is covered; apply and runPending run them at once on the
 * caller's thread; load runs one job at once. After a run that changed the page, the page is laid
 * out again and repainted. An engine handed to the next page of the same session (attach) keeps
 * its jobs.
 * <p>
 * The mwl calls, with '#id' selectors (elements registered by id or name):
 * show(sel), hide(sel), toggle(sel); addClass(sel, c), removeClass(sel, c), toggleClass(sel, c);
 * switchClass(sel, from, to) and replaceClass(sel, from, to) put class "to" in place of "from";
 * replaceGroupClass(group, from, to) does so on the group element and everything in it;
 * setGroupTarget(group, target, on, off) gives the child of the group that is (or holds) the
 * target class "on" and every other child class "off" (after a class change the element takes
 * the display its style gives, HtmlParser.displayOf); scrollTo(sel); setInputValue(sel, text);
 * insertHTML(sel, markup) (the text of the markup replaces the element's content);
 * execBrowserCommand(command[, value[, extra]]) hands a browser command to the screen showing
 * the page (PageListener.handleKey); loadURL(url[, target]); timer(script, ms) queues the script
 * to run ms later; setPreference(name, value) stores one of the page variables (Analytics, e.g.
 * the search engine a selector page picks, searchEngineST), which nothing else lets a page set.
 */
public final class DocumentStyle {

    /**
     * The page the jobs act on; attach moves the engine to another page.
     */
    private HtmlPage page;

    /**
     * Queued jobs in order: {String code, String target, String key, Long due time (0 at once),
     * Boolean held until the next start}.
     */
    private final Vector jobs = new Vector();

    /**
     * Only one run of jobs at a time, on the engine's thread or a caller's.
     */
    private final Object runLock = new Object();

    /**
     * Set only while the engine's thread lives. wake starts a thread only while this is null, so
     * at most one runs.
     */
    private Thread worker = null;

    /**
     * Only start sets this. Until then the thread never runs, but apply and runPending still run
     * due jobs that are not held.
     */
    private boolean started = false;

    /**
     * Set by suspend; cleared by start and resume.
     */
    private boolean suspended = false;

    /**
     * Cleared while the request the page posted failed or the page was left for another
     * session's page; no queued job runs until it is set again.
     */
    private boolean enabled = true;

    /**
     * Read by isActive. Set once a job is taken; cleared when the run ends.
     */
    private boolean running = false;

    /**
     * The page changed during the current run, so it is laid out again at its end.
     */
    private boolean changed = false;

    /**
     * Status text shown for the page's request, reported to the screen showing the page.
     */
    private String title = null;

    /**
     * The status of the last request of the page that failed, 0 when none has.
     */
    public int lastStatus = 0;

    /**
     * The display of each element that hide set to none, so that show restores it.
     */
    private final Hashtable hiddenDisplay = new Hashtable();

    public DocumentStyle(HtmlPage page) {
        this.page = page;
    }

    /**
     * Jobs and flags stay. The saved displays belong to the old page's elements, so they are
     * dropped.
     */
    public final synchronized void attach(HtmlPage page) {
        this.page = page;
        this.hiddenDisplay.clear();
    }

    /**
     * Queues code (a script or a URL) with the target of the element that asked for it. With
     * replace, an earlier job under the same key that has not run yet is dropped. A held job waits
     * for the next start, even when the engine runs already.
     */
    public final void queue(String code, String target, int priority, String key, boolean replace, boolean held) {
        // Nothing is queued for null, since execute trims every code it runs.
        if (code == null) {
            return;
        }
        // A due time of 0 means the job is due at once.
        this.enqueue(code, target, key, 0L, replace, held);
    }

    private synchronized void enqueue(String code, String target, String key, long due, boolean replace, boolean held) {
        // Scans from the end so that a removal does not shift jobs still to be checked. A null key
        // never replaces anything.
        if (replace && key != null) {
            for (int i = this.jobs.size() - 1; i >= 0; i--) {
                if (key.equals(((Object[]) this.jobs.elementAt(i))[2])) {
                    this.jobs.removeElementAt(i);
                }
            }
        }
        // Appended last. Jobs run in queue order, but a timer job not yet due is passed over by
        // later due ones.
        this.jobs.addElement(new Object[]{code, target, key, new Long(due), held ? Boolean.TRUE : Boolean.FALSE});
        // Called with this lock held. It wakes a thread waiting on a timer and may start one.
        this.wake();
    }

    /**
     * Runs code at once on the caller's thread, with element as the element that asked for it.
     */
    public final void load(String code, ConnectionNode element) throws Exception {
        // The run lock keeps this from overlapping the engine's thread or another caller's run.
        synchronized (this.runLock) {
            this.setRunning(true);
            try {
                // With no element, the code runs with no target.
                this.execute(code, element != null ? element.getString((short) 18, null) : null);
            } finally {
                // In finally, so a throwing job still ends the run and clears running; the
                // exception still reaches the caller.
                this.finishRun();
            }
        }
    }

    /**
     * The page is laid out and shown: the queued jobs may run, held ones too.
     */
    public final synchronized void start() {
        this.started = true;
        this.suspended = false;
        // Clearing every held flag lets the jobs held for this start run too.
        for (int i = 0; i < this.jobs.size(); i++) {
            ((Object[]) this.jobs.elementAt(i))[4] = Boolean.FALSE;
        }
        this.wake();
    }

    public final synchronized void suspend() {
        // The engine's thread stops before its next job. The jobs stay queued.
        this.suspended = true;
    }

    public final synchronized void resume() {
        this.suspended = false;
        // Restarts the thread only if the page has been started and jobs are waiting.
        this.wake();
    }

    /**
     * Runs every queued job that is due, on the caller's thread, without laying the page out.
     */
    public final void runPending() {
        synchronized (this.runLock) {
            this.runDue(true);
            synchronized (this) {
                // Unlike apply, the change flag is dropped without a layout.
                this.changed = false;
                this.running = false;
            }
        }
    }

    /**
     * Runs every queued job that is due, on the caller's thread, then lays the page out again
     * and repaints it when a job changed it.
     */
    public final void apply() {
        synchronized (this.runLock) {
            this.runDue(true);
            this.finishRun();
        }
    }

    public final synchronized void setEnabledFlag(boolean enabled) {
        // Does not stop apply or runPending, which run regardless.
        this.enabled = enabled;
        this.wake();
    }

    /**
     * A non-empty title is shown by the screen showing the page; "" clears it.
     */
    public final void setTitle(String title) {
        HtmlPage target;
        // The listener is called after this lock is released, not while it is held.
        synchronized (this) {
            this.title = title;
            target = this.page;
        }
        // A null or empty title is only stored; the screen is not told.
        if (title != null && title.length() > 0 && target != null && target.pageListener != null) {
            target.pageListener.onStatus(title);
        }
    }

    /**
     * The page's request ended without a result: the jobs queued meanwhile are dropped and the
     * engine runs again.
     */
    public final synchronized void reset() {
        // lastStatus stays. There is no wake here: with the queue empty, the next queued job
        // starts the thread.
        this.jobs.removeAllElements();
        this.title = null;
        this.enabled = true;
    }

    /**
     * The page's request failed with status: it is kept, and the engine is reset.
     */
    public final void onRequest(int status, HttpRequest request, PageLoader loader) {
        synchronized (this) {
            this.lastStatus = status;
        }
        this.reset();
    }

    /**
     * True while jobs run; the page is repainted when they are done.
     */
    public final synchronized boolean isActive() {
        return this.running;
    }

    /**
     * True while the engine is held (the page is covered or being left) or disabled: the page is
     * not live, so the screens over it stay.
     */
    public final synchronized boolean isWide() {
        return this.suspended || !this.enabled;
    }

    // ---- running jobs ----

    private boolean canRun() {
        // Callers hold this engine's lock.
        return this.started && !this.suspended && this.enabled && this.page != null;
    }

    /**
     * Starts the engine's thread when jobs can run and it is not running.
     */
    private void wake() {
        // A thread waiting on a timer recomputes the next due time after any change.
        this.notifyAll();
        // A live thread picks up the new job after its wait, so no second one is started.
        if (this.worker == null && !this.jobs.isEmpty() && this.canRun()) {
            this.worker = new Thread() {
                public final void run() {
                    DocumentStyle.this.work();
                }
            };
            this.worker.start();
        }
    }

    private void work() {
        while (true) {
            synchronized (this) {
                // Held jobs are not counted. With only held jobs, the wait is Long.MAX_VALUE and
                // the thread sleeps until notified.
                long wait = this.nextDue();
                // worker is cleared under the lock, so the next wake can start a new thread.
                if (this.jobs.isEmpty() || !this.canRun()) {
                    this.worker = null;
                    return;
                }
                if (wait > 0L) {
                    try {
                        this.wait(wait);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread; the jobs stay queued for the next wake.
                        this.worker = null;
                        return;
                    }
                    // Due times are checked again, since the wait may have been cut short by a new
                    // job or a change of state.
                    continue;
                }
            }
            // Lock order is always runLock, then this engine; this engine's lock is let go first,
            // so jobs can still be queued while others run.
            synchronized (this.runLock) {
                this.runDue(false);
                this.finishRun();
            }
        }
    }

    /**
     * Ms until the first queued job is due, 0 when one is due now.
     */
    private long nextDue() {
        // Example: jobs due 300 ms and 120 ms from now give 120.
        long now = System.currentTimeMillis();
        long wait = Long.MAX_VALUE;
        for (int i = 0; i < this.jobs.size(); i++) {
            Object[] job = (Object[]) this.jobs.elementAt(i);
            if (((Boolean) job[4]).booleanValue()) {
                continue;
            }
            long due = ((Long) job[3]).longValue();
            if (due <= now) {
                return 0L;
            }
            if (due - now < wait) {
                wait = due - now;
            }
        }
        return wait;
    }

    /**
     * Runs the due jobs one by one; the engine's thread stops when the engine is held or
     * disabled meanwhile, a caller (force) runs them regardless.
     */
    private void runDue(boolean force) {
        while (true) {
            Object[] job = null;
            synchronized (this) {
                // Checked before every job, so suspend or disable takes effect between jobs.
                if (!force && !this.canRun()) {
                    return;
                }
                long now = System.currentTimeMillis();
                // Takes the first job in queue order that is not held and is due.
                for (int i = 0; i < this.jobs.size(); i++) {
                    Object[] candidate = (Object[]) this.jobs.elementAt(i);
                    if (!((Boolean) candidate[4]).booleanValue() && ((Long) candidate[3]).longValue() <= now) {
                        job = candidate;
                        // Removed before it runs, so a job never runs twice and one that throws is
                        // gone.
                        this.jobs.removeElementAt(i);
                        break;
                    }
                }
                if (job == null) {
                    return;
                }
                this.running = true;
            }
            try {
                // Runs outside this engine's lock, so a job may queue more (a timer) without
                // blocking. Jobs it queues that are due at once run in this same loop.
                this.execute((String) job[0], (String) job[1]);
            } catch (Throwable e) {
                // A failing job is dropped; the others still run.
            }
        }
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Ends a run: a page the jobs changed is laid out again and repainted.
     */
    private void finishRun() {
        HtmlPage target;
        boolean relayout;
        synchronized (this) {
            target = this.page;
            // Read and cleared together, so a change made after this point marks the next run.
            relayout = this.changed;
            this.changed = false;
        }
        if (relayout && target != null) {
            // Even when layout throws, the page is repainted and running is cleared.
            try {
                target.relayout(true);
            } catch (Throwable e) {
            }
            target.repaintAll();
        }
        this.setRunning(false);
    }

    private void execute(String code, String target) {
        code = code.trim();
        if (UrlUtil.isScriptUrl(code)) {
            // Drops the 11 characters of "javascript:".
            code = code.substring(11).trim();
        }
        if (code.length() == 0) {
            return;
        }
        if (code.startsWith("mwl.")) {
            this.runScript(code);
        } else if (code.charAt(0) == '#') {
            HtmlPage view = this.page;
            if (view != null && code.length() > 1) {
                view.onMessage(code.substring(1));
            }
        } else if (code.indexOf("://") > 0 || code.startsWith("/")) {
            this.navigate(code, target);
        }
        // Anything else is script of another kind, which only the server runs.
    }

    /**
     * Parses and runs "mwl.name(arg, ...);" calls in turn. An argument is a quoted string (with
     * backslash escapes) or a bare word. A malformed rest is ignored.
     */
    private void runScript(String script) {
        // Example: "mwl.show('#a'); mwl.addClass(#b, on)" calls show with ["#a"], then addClass
        // with ["#b", "on"].
        int length = script.length();
        int i = 0;
        while (i < length) {
            char c = script.charAt(i);
            if (c <= ' ' || c == ';') {
                i++;
                continue;
            }
            // The name is everything up to the next '('. With no '(' left, parsing ends.
            int open = script.indexOf('(', i);
            if (open < 0) {
                return;
            }
            String name = script.substring(i, open).trim();
            Vector args = new Vector();
            i = open + 1;
            boolean closed = false;
            while (i < length) {
                c = script.charAt(i);
                if (c <= ' ' || c == ',') {
                    i++;
                } else if (c == ')') {
                    i++;
                    closed = true;
                    break;
                } else if (c == '\'' || c == '"') {
                    StringBuffer text = new StringBuffer();
                    i++;
                    // An unclosed quote takes the rest of the script. The call then has no ')', so
                    // it is dropped along with everything after it.
                    while (i < length && script.charAt(i) != c) {
                        char ch = script.charAt(i++);
                        // A backslash keeps the next character as written, except n, r and t, so
                        // \' puts a quote inside a quoted argument.
                        if (ch == '\\' && i < length) {
                            ch = script.charAt(i++);
                            if (ch == 'n') {
                                ch = '\n';
                            } else if (ch == 'r') {
                                ch = '\r';
                            } else if (ch == 't') {
                                ch = '\t';
                            }
                        }
                        text.append(ch);
                    }
                    // Steps over the closing quote.
                    i++;
                    args.addElement(text.toString());
                } else {
                    int start = i;
                    // A bare word ends at ',' or ')' and is trimmed, so it can hold neither.
                    while (i < length && script.charAt(i) != ',' && script.charAt(i) != ')') {
                        i++;
                    }
                    args.addElement(script.substring(start, i).trim());
                }
            }
            // Calls before this one have already run.
            if (!closed) {
                return;
            }
            // A call whose name lacks "mwl." is parsed but not run.
            if (name.startsWith("mwl.")) {
                this.call(name.substring(4), args);
            }
        }
    }

    private static String arg(Vector args, int index) {
        return index < args.size() ? (String) args.elementAt(index) : null;
    }

    /**
     * A missing or non-numeric argument gives 0, so timer(script) is due at once.
     */
    private static int intArg(Vector args, int index) {
        String value = arg(args, index);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    private void call(String name, Vector args) {
        HtmlPage view = this.page;
        if (view == null) {
            return;
        }
        if (name.equals("execBrowserCommand")) {
            PageListener listener = view.pageListener;
            if (listener == null) {
                // When the page has no listener, the browser screen takes the command.
                listener = BrowserScreen.getInstance();
            }
            listener.handleKey(intArg(args, 0), intArg(args, 1), intArg(args, 2));
            return;
        }
        if (name.equals("loadURL")) {
            String url = arg(args, 0);
            if (url != null) {
                this.navigate(url, arg(args, 1));
            }
            return;
        }
        if (name.equals("setPreference")) {
            Analytics.put(arg(args, 0), arg(args, 1));
            return;
        }
        if (name.equals("timer")) {
            String code = arg(args, 0);
            if (code != null) {
                // Queued with no key, so it never replaces another job, and with no target.
                this.enqueue(code, null, null, System.currentTimeMillis() + intArg(args, 1), false, false);
            }
            return;
        }
        // Every call below needs an element; an unknown selector makes the call do nothing.
        ConnectionNode element = this.find(view, arg(args, 0));
        if (element == null) {
            return;
        }
        if (name.equals("show")) {
            this.setShown(element, true);
        } else if (name.equals("hide")) {
            this.setShown(element, false);
        } else if (name.equals("toggle")) {
            this.setShown(element, element.isHidden());
        } else if (name.equals("addClass")) {
            this.addClass(element, arg(args, 1));
        } else if (name.equals("removeClass")) {
            this.removeClass(element, arg(args, 1));
        } else if (name.equals("toggleClass")) {
            String cls = arg(args, 1);
            // With no class name, addClass ignores the call.
            if (cls != null && element.hasKeyword(cls)) {
                this.removeClass(element, cls);
            } else {
                this.addClass(element, cls);
            }
        } else if (name.equals("switchClass") || name.equals("replaceClass")) {
            this.switchClass(element, arg(args, 1), arg(args, 2));
        } else if (name.equals("replaceGroupClass")) {
            String from = arg(args, 1);
            // The group element, then its subtree in document order up to the node after it.
            Node end = element.nextNode(element);
            for (Node node = element; node != null && node != end; node = element.descendFrom(node)) {
                if (node instanceof ConnectionNode && from != null && ((ConnectionNode) node).hasKeyword(from)) {
                    this.switchClass((ConnectionNode) node, from, arg(args, 2));
                }
            }
        } else if (name.equals("setGroupTarget")) {
            ConnectionNode target = this.find(view, arg(args, 1));
            String on = arg(args, 2);
            String off = arg(args, 3);
            for (Node child = element.head; child != null; child = child.next) {
                if (child instanceof ConnectionNode) {
                    // holds also counts the child itself as holding the target.
                    if (target != null && holds(child, target)) {
                        this.switchClass((ConnectionNode) child, off, on);
                    } else {
                        this.switchClass((ConnectionNode) child, on, off);
                    }
                }
            }
            // A target deeper than a direct child gets class "on" itself too. A direct child
            // already got it in the loop.
            if (target != null && target.parent != element) {
                this.switchClass(target, off, on);
            }
        } else if (name.equals("scrollTo")) {
            view.navigateToElement(element);
        } else if (name.equals("setInputValue")) {
            String text = arg(args, 1);
            // With no text argument, the field is emptied.
            if (text == null) {
                text = "";
            }
            element.putString((short) 28, text);
            element.setValue(text);
            element.reset();
            this.markChanged();
        } else if (name.equals("insertHTML")) {
            // Only the text of the markup is kept; its tags are dropped.
            this.insertText(view, element, textOf(arg(args, 1)));
        }
    }

    private static boolean holds(Node ancestor, Node node) {
        for (Node n = node; n != null; n = n.parent) {
            if (n == ancestor) {
                return true;
            }
        }
        return false;
    }

    private ConnectionNode find(HtmlPage view, String selector) {
        if (selector == null) {
            return null;
        }
        selector = selector.trim();
        // The '#' is optional; the rest is looked up as it stands.
        if (selector.startsWith("#")) {
            selector = selector.substring(1);
        }
        return view.getElement(selector);
    }

    private synchronized void markChanged() {
        this.changed = true;
    }

    /**
     * Hiding sets the element's display to none (0) and keeps the old one; showing gives it back,
     * else the display its style gives, else the usual one of its kind, and makes an invisible
     * element visible.
     */
    private void setShown(ConnectionNode element, boolean shown) {
        if (shown) {
            // Only a hidden element (display 0) gets a display back. For one already displayed,
            // only its visibility changes.
            if (element.display == 0) {
                Byte saved = (Byte) this.hiddenDisplay.remove(element);
                byte styled = HtmlParser.displayOf(element);
                // Order: the saved display, else the styled one, else the default for its kind.
                element.display = saved != null ? saved.byteValue() : styled != 0 ? styled : defaultDisplay(element);
                this.invalidate(element);
            }
            if (element.isInvisible()) {
                element.setVisible(true);
            }
        } else if (element.display != 0) {
            // Saved only when a displayed element is hidden, so hiding twice keeps the first
            // display.
            this.hiddenDisplay.put(element, new Byte(element.display));
            element.display = 0;
            this.invalidate(element);
        }
    }

    /**
     * Never returns 0, so a shown element is never left hidden.
     */
    private static byte defaultDisplay(ConnectionNode element) {
        switch (element.tagId) {
            case ConnectionNode.TAG_LINK:
                return 2;
            case ConnectionNode.TAG_IMAGE:
            case ConnectionNode.TAG_INPUT:
            case ConnectionNode.TAG_SELECT:
            case ConnectionNode.TAG_TEXTAREA:
                return 3;
            default:
                return element instanceof Container ? (byte) 2 : (byte) 1;
        }
    }

    /**
     * The element's display changed: its box (of the kind the new display takes) and the boxes
     * around it are laid out again.
     */
    private void invalidate(ConnectionNode element) {
        // Without layout info, only the change flag is set.
        if (element.layoutInfo != null) {
            element.layoutInfo.invalidate();
            element.reset();
        }
        this.markChanged();
    }

    private void addClass(ConnectionNode element, String cls) {
        if (cls != null && cls.length() > 0 && !element.hasKeyword(cls)) {
            // The same name on both sides adds it. The hasKeyword check keeps it from being added
            // twice.
            element.swapClass(cls, cls);
            this.restyle(element);
        }
    }

    private void removeClass(ConnectionNode element, String cls) {
        if (cls != null && cls.length() > 0 && element.hasKeyword(cls)) {
            // swapClass always puts its new name in; an empty one leaves no class behind.
            element.swapClass(cls, "");
            this.restyle(element);
        }
    }

    private void switchClass(ConnectionNode element, String from, String to) {
        // A missing or empty "to" only removes "from".
        if (to == null || to.length() == 0) {
            this.removeClass(element, from);
        } else if (from == null || !from.equals(to) || !element.hasKeyword(to)) {
            element.swapClass(from, to);
            this.restyle(element);
        }
    }

    /**
     * A class change may change the element's display (a rule with display none hides it).
     */
    private void restyle(ConnectionNode element) {
        byte display = HtmlParser.displayOf(element);
        if (display != element.display) {
            // The styled display replaces any saved one, so a later show does not bring back an
            // older display.
            this.hiddenDisplay.remove(element);
            element.display = display;
            this.invalidate(element);
        } else {
            this.markChanged();
        }
    }

    /**
     * The element's content becomes one text node.
     */
    private void insertText(HtmlPage view, ConnectionNode element, String text) {
        // The old content goes first; empty text leaves the element empty.
        view.removeChildren(element);
        if (text.length() > 0) {
            Container node = new Container();
            node.chars = text.toCharArray();
            view.insertElement(element, node);
        }
        if (element.layoutInfo != null) {
            element.layoutInfo.invalidate();
        }
        this.markChanged();
    }

    /**
     * The text of a piece of markup: tags dropped, the common entities decoded.
     */
    private static String textOf(String markup) {
        if (markup == null) {
            return "";
        }
        StringBuffer text = new StringBuffer(markup.length());
        int length = markup.length();
        for (int i = 0; i < length; i++) {
            char c = markup.charAt(i);
            if (c == '<') {
                // A '<' with no '>' after it ends the text there.
                int end = markup.indexOf('>', i);
                if (end < 0) {
                    break;
                }
                i = end;
            } else if (c == '&') {
                int end = markup.indexOf(';', i);
                // A '&' with no ';' after it gives an empty name, so the '&' stays as written.
                String entity = end > i ? markup.substring(i + 1, end) : "";
                char decoded = 0;
                if (entity.equals("amp")) {
                    decoded = '&';
                } else if (entity.equals("lt")) {
                    decoded = '<';
                } else if (entity.equals("gt")) {
                    decoded = '>';
                } else if (entity.equals("quot")) {
                    decoded = '"';
                } else if (entity.equals("apos")) {
                    decoded = '\'';
                } else if (entity.equals("nbsp")) {
                    decoded = '\u00a0';
                } else if (entity.startsWith("#")) {
                    try {
                        // Example: &#65; and &#x41; both give 'A'.
                        decoded = entity.startsWith("#x") ? (char) Integer.parseInt(entity.substring(2), 16)
                                : (char) Integer.parseInt(entity.substring(1));
                    } catch (NumberFormatException e) {
                    }
                }
                // An unknown entity, or one that decodes to 0, is kept as written, starting with
                // its '&'.
                if (decoded != 0) {
                    text.append(decoded);
                    i = end;
                } else {
                    text.append(c);
                }
            } else {
                text.append(c);
            }
        }
        return text.toString();
    }

    /**
     * Loads a URL in the browser; target "_blank" and the like go along to the browser, which
     * decides where it opens.
     */
    private void navigate(String url, String target) {
        BrowserScreen browser = BrowserScreen.getInstance();
        // Without a navigator the URL is not loaded.
        if (browser.navigator != null) {
            browser.navigator.loadUrlWithTarget(url, 0L, target);
        }
    }
}
