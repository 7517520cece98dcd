package buildsystem.log;

import buildsystem.email.LogMailer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.DateUtils;
import org.apache.tools.ant.util.StringUtils;

/*
 * BuildListener that prints output to files of different sorts
 * Output files made at "projectBasedir:
 *      BuildOutput.<Level>.txt
 */
public class LeveledLogger implements BuildLogger {

    // Name of file
    private static final String BUILD_OUTPUT_PREFIX = "BuildOutput";

    // Default number of times to send SMS message
    static final int DEFAULT_SMS_MAX_COUNT = 1;

    // Extensions to add to name of file to indicate build level
    private static final String CRITICAL_FILE = BUILD_OUTPUT_PREFIX + ".critical.txt";
    private static final String SUMMARY_FILE = BUILD_OUTPUT_PREFIX + ".summary.txt";
    private static final String ERROR_FILE = BUILD_OUTPUT_PREFIX + ".error.txt";
    private static final String WARNING_FILE = BUILD_OUTPUT_PREFIX + ".warning.txt";
    private static final String ALL_FILE = BUILD_OUTPUT_PREFIX + ".all.txt";

    // Parameter to indicate how many times to send SMS message
    static final String SMS_MAX_COUNT_PARAMETER = "smsMaxCount";

    // Parameter indicating who to send SMS messages to
    static final String SMS_PHONE_NUMBERS_PARAMETER = "smsPhoneNumbers";

    /**
     * Reset in buildStarted; the construction time is only used if no build start event arrives.
     */
    private long startTime = System.currentTimeMillis();

    // Where to place output files
    private File projectBasedir;

    // Filewriting objects indexed by level
    private Hashtable outputFiles;

    // Buffer to hold messages before projectBasedir is specified
    private LogBuffer tempBuffer;

    // If files are opened
    private boolean filesAreOpen;

    // stream for output messages
    protected PrintStream out;

    // stream for error messages
    protected PrintStream err;

    // The message output level that should be used. Messages
    // with a priority above this level will be logged; messages
    // with a priority below this level won't.
    protected int msgOutputLevel;

    private Hashtable targetTimers;

    /**
     * Used to compose the output log message.
     */
    protected static final String SEP =  StringUtils.LINE_SEP;

    /** Whether emacs friendly output was requested */
    protected boolean emacsMode = false;

    private Throwable lastException = null;

    public LeveledLogger() {
        projectBasedir = null;
        filesAreOpen = false;
        tempBuffer = new LogBuffer();
        outputFiles = new Hashtable();
        targetTimers = new Hashtable();
        // Levels -2 (critical) and -1 (summary) sit below Ant's MSG_ERR of 0. With msgOutputLevel
        // fixed at -1, only those two levels reach the console.
        msgOutputLevel = -1;
    }

    /**
     * Level filtering is disabled; the given level is ignored.
     *
     * @param level The requested message output level (ignored).
     */
    public void setMessageOutputLevel(int level) {
        // Disable level filtering
    }

    /**
     * Sets the output stream to which this logger is to send its output.
     *
     * @param output The output stream for the logger. Must not be <code>null</code>.
     */
    public void setOutputPrintStream(PrintStream output) {
        // Wrapped with autoflush so console lines appear without an explicit flush.
        this.out = new PrintStream(output, true);
    }

    /**
     * Sets the output stream to which this logger is to send error messages.
     *
     * @param err The error stream for the logger. Must not be <code>null</code>.
     */
    public void setErrorPrintStream(PrintStream err) {
        this.err = new PrintStream(err, true);
    }

    /**
     * Sets this logger to produce emacs (and other editor) friendly output.
     *
     * @param emacsMode <code>true</code> if output is to be unadorned so that
     *                  emacs and other editors can parse files names, etc.
     */
    public void setEmacsMode(boolean emacsMode) {
        this.emacsMode = emacsMode;
    }



    public void buildStarted(BuildEvent event) {
         startTime = System.currentTimeMillis();
         // Goes to tempBuffer, since the log files are only opened when the first target starts.
         Log("Build Started: " + new Date(startTime) + SEP + SEP, -2);
    }

    /**
     * Each file is opened and then fed the lines buffered for its level, so earlier output stays
     * ahead of later messages. FileWriter truncates any file already there. If any open fails,
     * filesAreOpen stays false and messages keep going to tempBuffer.
     */
    private void openLogFiles() {
        FileWriter temp = null;
        try {
            temp = new FileWriter(new File(projectBasedir, CRITICAL_FILE));
            outputFiles.put(new Integer(-2), temp);
            tempBuffer.writeLevel(temp, -2);

            temp = new FileWriter(new File(projectBasedir, SUMMARY_FILE));
            outputFiles.put(new Integer(-1), temp);
            tempBuffer.writeLevel(temp, -1);

            temp = new FileWriter(new File(projectBasedir, ERROR_FILE));
            outputFiles.put(new Integer(Project.MSG_ERR), temp);
            tempBuffer.writeLevel(temp, Project.MSG_ERR);

            temp = new FileWriter(new File(projectBasedir, WARNING_FILE));
            outputFiles.put(new Integer(Project.MSG_WARN), temp);
            tempBuffer.writeLevel(temp, Project.MSG_WARN);

            temp = new FileWriter(new File(projectBasedir, ALL_FILE));
            outputFiles.put(new Integer(Project.MSG_INFO), temp);
            tempBuffer.writeLevel(temp, Project.MSG_INFO);

            filesAreOpen = true;
        } catch (IOException io) {
            err.println(StringUtils.LINE_SEP + "Error opening log files: " + io.getMessage()
                       + SEP);
            // The files opened before the failure are closed; the next attempt opens them again.
            Enumeration opened = outputFiles.elements();
            while (opened.hasMoreElements()) {
                try {
                    ((FileWriter)opened.nextElement()).close();
                } catch (IOException closing) {
                }
            }
            outputFiles.clear();
        }
    }

    public void buildFinished(BuildEvent event) {

        Project project = event.getProject();

        // handleException returns an empty string when the event has no exception or it was
        // already reported, and prependMessage turns that into an empty string, so nothing is
        // written.
        String msg = prependMessage(handleException(event), event);
        Log(msg, -1);

        String message = SEP + "Build Finished: " + new Date(System.currentTimeMillis())
                        + SEP;

        message += "Total time: " +
            DateUtils.formatElapsedTime(System.currentTimeMillis() - startTime) + SEP;

        Log(message, -2);

        // Log file writing at this point occurs from file buffers - not objects
        closeLogFiles();

        // Email certain files to users
        LogMailer mailer = new LogMailer(project);
        // The files are closed before mailing so everything written is on disk. If no target ever
        // started, projectBasedir is still null and new File(null, name) names the files relative
        // to the working directory.
        mailer.appendMessage("Build output files attached\n\n");
        mailer.appendMessage(new File(projectBasedir, CRITICAL_FILE));
        String mailSubject = "Build results for: "
                              + project.getProperty("ant.project.name")
                              + " in: "
                              + project.getProperty("ant.file");
        mailer.setSubject(mailSubject);
        mailer.addFile(new File(projectBasedir, SUMMARY_FILE));
        mailer.addFile(new File(projectBasedir, ERROR_FILE));
        mailer.addFile(new File(projectBasedir, WARNING_FILE));
        mailer.addFile(new File(projectBasedir, ALL_FILE));
        mailer.sendMail();
    }

    /**
     * Close log files, opening them first if they were never opened
    */
    private void closeLogFiles() {
        // Opening here also flushes tempBuffer, so a build with no targets still gets its five
        // files.
        if(!filesAreOpen) {
            openLogFiles();
        }
        Enumeration elements = outputFiles.elements();
        while (elements.hasMoreElements()) {
            FileWriter file = (FileWriter)elements.nextElement();
            if (file != null) {
                try {
                    file.close();
                } catch(IOException io) {
                    err.println(StringUtils.LINE_SEP + "Error closing log file: "
                                     + io.getMessage() + SEP);
                }
            }
        }
    }

    public void messageLogged(BuildEvent event) {

        String msg = event.getMessage();
        int level = event.getPriority();

        Log(prependMessage(msg, event), level);
    }

    public void targetStarted(BuildEvent event) {
        Target currentTarget = event.getTarget();
        if (currentTarget != null){
            if(!filesAreOpen) {
                Project project = currentTarget.getProject();
                if (project != null) {
                    projectBasedir = project.getBaseDir();
                    openLogFiles();
                }
            }
            String targetName = currentTarget.getName();
            if (!targetName.trim().equals("")) {
                Log(SEP + prependMessage("Started" + SEP, event), -1);
                // The timer is keyed by the trimmed name; targetFinished looks it up the same way.
                targetTimers.put(targetName.trim(), new Long(System.currentTimeMillis()));
            } else {
                Log("ERROR: Nameless target started" + SEP, Project.MSG_ERR);
            }
        } else {
            Log("ERROR: NULL Target started" + SEP, Project.MSG_ERR);
        }
    }

    public void targetFinished(BuildEvent event) {
        String msg = prependMessage(handleException(event), event);
        Log(msg, -1);
        Target currentTarget = event.getTarget();
        if (currentTarget != null) {
            String targetName = currentTarget.getName();
            if (!targetName.trim().equals("")) {
                // put returns the start time and stores the finish time in its place. With no
                // recorded start, the message omits the elapsed time.
                Long sTime = (Long)targetTimers.put(targetName.trim(),
                                                    new Long(System.currentTimeMillis()));
                if (sTime != null){
                    String elapsed = DateUtils.formatElapsedTime(
                                            System.currentTimeMillis() - sTime.longValue());
                    Log(prependMessage(
                        "Finished. Elapsed Time: " + elapsed + SEP, event), -1);
                } else {
                    Log(prependMessage("Finished." + SEP, event), -1);
                }
            } else {
                Log("ERROR: Nameless target finished" + SEP, Project.MSG_ERR);
                Log(handleException(event), Project.MSG_ERR);
            }
        } else {
            Log("ERROR: null target finished" + SEP, Project.MSG_ERR);
            Log(handleException(event), Project.MSG_ERR);
        }
    }

    public void taskStarted(BuildEvent event) {
    }

    public void taskFinished(BuildEvent event) {
        String msg = prependMessage(handleException(event), event);
        Log(msg, -1);
    }


    /**
     * A line goes to the file of its level and every file above it, up to MSG_DEBUG. A warning (1)
     * reaches the warning and all files; a critical line (-2) reaches all five. Verbose (3) and
     * debug (4) have no file and are written nowhere.
     */
    protected void Log(String message, int level) {
            if (filesAreOpen) {
                // Send to file for given level and higher
                FileWriter file = null;
                for (int i=level; i <= Project.MSG_DEBUG; i++) {
                    file = (FileWriter)outputFiles.get(new Integer(i));
                    if (file != null) {
                        try {
                            file.write(message);
                            // Flushed after each write so the files are current even if the build
                            // stops abruptly.
                            file.flush();
                        } catch (IOException io) {
                            err.println("ERROR: Error writing to log file: "
                                        + io.getMessage() + SEP);
                        }
                    }
                }
            } else {
                // Send to temp buffer if files aren't open
                tempBuffer.Log(message, level);
            }
            if (level <= msgOutputLevel) {
                // Also send to standard out
                if (level == Project.MSG_ERR) {
                    err.print(message);
                } else {
                    out.print(message);
                }
            }
    }

    private String handleException(BuildEvent event) {
        Throwable thrown = event.getException();
        StringBuffer message = new StringBuffer();
        // One exception often arrives again on the task, target and build finished events;
        // remembering the last one keeps it from being logged repeatedly.
        if (thrown == null || thrown == lastException) {
            return "";
        }

        // With msgOutputLevel at -1 this test is false, so a BuildException is shown by its
        // toString and any other Throwable with its full stack trace.
        if (Project.MSG_VERBOSE <= msgOutputLevel
                || !(thrown instanceof BuildException)) {
            message.append(StringUtils.getStackTrace(thrown));
        } else {
            if (thrown instanceof BuildException) {
                message.append(thrown.toString()).append(SEP);
            } else {
                message.append(thrown.getMessage()).append(SEP);
            }
        }
        lastException = thrown;
        return message.toString();
    }

    /**
     * Prefixes every line of msg with "[target] [task] " and ends each with SEP. For target
     * "compile", task "javac" and msg "a\nb" the result is "[compile] [javac] a" SEP "[compile]
     * [javac] b" SEP. An empty msg yields an empty string.
     */
    private String prependMessage(String msg, BuildEvent event) {

        Task currentTask = event.getTask();
        Target currentTarget = event.getTarget();
        if (currentTarget == null && currentTask != null) {
            // Task events may lack a target, so the task's owning target supplies the label.
            currentTarget = currentTask.getOwningTarget();
        }
        String label = "";
        if (currentTarget != null) {
            label += "[" + currentTarget.getName() + "] ";
        }
        if (currentTask != null) {
            label += "[" + currentTask.getTaskName() + "] ";
        }
        StringBuffer message = new StringBuffer();
        try {
            BufferedReader r = new BufferedReader(new StringReader(msg));
            String line = r.readLine();
            while (line != null) {
                message.append(label).append(line).append(SEP);
                line = r.readLine();
            }
        } catch (IOException e) {
            message = new StringBuffer(msg);
        }
        return message.toString();
    }

}
