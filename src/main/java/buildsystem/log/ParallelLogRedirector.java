package buildsystem.log;

import java.io.PrintStream;
import java.util.Hashtable;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.util.StringUtils;

/*
 * A log redirector that sends events to other BuildListeners running in parallel
 */
public class ParallelLogRedirector implements BuildLogger {


    // An array of output loggers
    BuildLogger[] loggers = {new LeveledLogger(), new XMLLeveledLogger(),
                             new SMSLogger()};

    /**
     * A buffer to store information for targets as they get build
     * Key: Target name, value: EventBuffer class
     */
    private Hashtable targetBuffer;

    // stream for output messages
    protected PrintStream out;

    // stream for error messages
    protected PrintStream err;

    // The message output level that should be used. Messages
    // with a priority above this level will be logged; messages
    // with a priority below this level won't.
    protected int msgOutputLevel;

    private long startTime = System.currentTimeMillis();

    /**
     * Used to compose the output log message.
     */
    protected static final String SEP =  StringUtils.LINE_SEP;

    /** Whether emacs friendly output was requested */
    protected boolean emacsMode = false;


    /**
     * Every callback is passed to each logger in array order. Target, task and message events are
     * held per target name and replayed when the target finishes, so each target's events reach
     * the loggers as one unbroken block even when targets run in parallel.
     */
    public ParallelLogRedirector() {
        targetBuffer = new Hashtable(10);
        msgOutputLevel = -1;
    }

    /**
     * Message filtering is disabled; the given level is ignored.
     *
     * @param level The requested message output level (ignored).
     */
    public void setMessageOutputLevel(int level) {
        // Disable message filtering
    }

    /**
     * Sets the output stream to which this logger is to send its output.
     *
     * @param output The output stream for the logger. Must not be <code>null</code>.
     */
    public void setOutputPrintStream(PrintStream output) {
        // Each logger receives the original stream rather than this wrapper.
        this.out = new PrintStream(output, true);
        for (int i=0; i<loggers.length; i++){
            loggers[i].setOutputPrintStream(output);
        }
    }

    /**
     * Sets the output stream to which this logger is to send error messages.
     *
     * @param err The error stream for the logger. Must not be <code>null</code>.
     */
    public void setErrorPrintStream(PrintStream err) {
        this.err = new PrintStream(err, true);
        for (int i=0; i<loggers.length; i++){
            loggers[i].setErrorPrintStream(err);
        }
    }

    /**
     * Sets this logger to produce emacs (and other editor) friendly output.
     *
     * @param emacsMode <code>true</code> if output is to be unadorned so that
     *                  emacs and other editors can parse files names, etc.
     */
    public void setEmacsMode(boolean emacsMode) {
        this.emacsMode = emacsMode;
        for (int i=0; i<loggers.length; i++){
            loggers[i].setEmacsMode(emacsMode);
        }
    }


    public void buildStarted(BuildEvent event) {
        int i = 0;
        for (i=0; i<loggers.length; i++){
            loggers[i].buildStarted(event);
        }
    }


    /**
     * Build start and finish are forwarded at once, never buffered; a target still unfinished at
     * build finish is never replayed.
     */
    public void buildFinished(BuildEvent event) {
        int i = 0;

        for (i=0; i<loggers.length; i++){
            loggers[i].buildFinished(event);
        }
    }


    /**
     * Messages without a target, or for a target not yet started or already finished, are dropped
     * rather than forwarded.
     */
    public synchronized void messageLogged(BuildEvent event) {
        if (event.getTarget() != null){
            EventBuffer eventBuffer = ((EventBuffer)targetBuffer.get(event.getTarget().getName()));
            if (eventBuffer != null) {
                eventBuffer.addEvent(event, "log");
            }
        }

    }

    public synchronized void targetStarted(BuildEvent event) {

        // Nameless targets are neither buffered nor replayed. Starting the same target name again
        // replaces its buffer, discarding events not yet replayed.
        if(!event.getTarget().getName().equals("")) {

            // putting the target into a buffer in which all its events will be stored
            EventBuffer eventBuffer = new EventBuffer();
            targetBuffer.put(event.getTarget().getName(), eventBuffer);
            eventBuffer.addEvent(event, "targetStarted");
        }
    }

    public synchronized void targetFinished(BuildEvent event) {
        if(!event.getTarget().getName().equals("")) {

            EventBuffer eventBuffer = ((EventBuffer)targetBuffer.get(event.getTarget().getName()));
            if (eventBuffer != null) {
                eventBuffer.addEvent(event, "targetFinished");
                purgeTarget(event.getTarget().getName());
            }
        }
    }

    public synchronized void taskStarted(BuildEvent event) {
        // Task events outside a started target are dropped.
        if(!event.getTarget().getName().equals("")) {
            EventBuffer eventBuffer = ((EventBuffer)targetBuffer.get(event.getTarget().getName()));
            if (eventBuffer != null) {
                eventBuffer.addEvent(event, "taskStarted");
            }
        }
    }

    public synchronized void taskFinished(BuildEvent event) {
        if(!event.getTarget().getName().equals("")) {

            EventBuffer eventBuffer = ((EventBuffer)targetBuffer.get(event.getTarget().getName()));
            if (eventBuffer != null) {
                eventBuffer.addEvent(event, "taskFinished");
            }
        }
    }

    // Replays the buffered events of a target to all loggers
    private synchronized void purgeTarget(String targetName) {
        // Removing the buffer before replay means later events for this target find no buffer and
        // are dropped.
        EventBuffer eventBuf = (EventBuffer)targetBuffer.remove(targetName);
        BuildEvent event;
        String type;
        int i, j;
        out.println("target to be purged is:" + targetName);
        if (eventBuf != null) {
            // Events are replayed in arrival order, and each reaches every logger before the next
            // one; targetFinished is always the last event replayed.
            for(i=0; i < eventBuf.getSize(); i++) {
                event = eventBuf.elementAt(i).getEvent();
                type = eventBuf.elementAt(i).getType();
                if(type.equals("log")) {
                    for(j=0; j<loggers.length; j++) {
                        loggers[j].messageLogged(event);
                    }
                }
                else if(type.equals("targetStarted")) {
                    for(j=0; j<loggers.length; j++) {
                        loggers[j].targetStarted(event);
                    }
                }
                else if(type.equals("targetFinished")) {
                    for(j=0; j<loggers.length; j++) {
                        loggers[j].targetFinished(event);
                    }
                }
                else if(type.equals("taskStarted")) {
                    for(j=0; j<loggers.length; j++) {
                        loggers[j].taskStarted(event);
                    }
                }
                else if(type.equals("taskFinished")) {
                    for(j=0; j<loggers.length; j++) {
                        loggers[j].taskFinished(event);
                    }
                }
            }
        }
    }

}
