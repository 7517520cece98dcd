package buildsystem.log;

import buildsystem.email.LogMailer;

import java.io.PrintStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.Project;

/*
 * BuildLogger that sends each critical message as a text to the numbers in
 * smsPhoneNumbers, at most smsMaxCount texts a build. The texts are mails
 * through the LogMailer.server, the e-mail-to-SMS gateway.
 */
public class SMSLogger implements BuildLogger {

    // Level of the messages that are sent
    private static final int CRITICAL = -2;

    // Texts sent in this build
    private int sentCount = 0;

    // stream for error messages
    protected PrintStream err = System.err;

    /**
     * Only critical messages are sent; the given level is ignored.
     */
    public void setMessageOutputLevel(int level) {
    }

    /**
     * Texts go out by mail, never to the console.
     */
    public void setOutputPrintStream(PrintStream output) {
    }

    /**
     * Sets the stream that reports a text that could not be sent.
     */
    public void setErrorPrintStream(PrintStream err) {
        this.err = new PrintStream(err, true);
    }

    public void setEmacsMode(boolean emacsMode) {
    }

    public void buildStarted(BuildEvent event) {
        sentCount = 0;
    }

    public void buildFinished(BuildEvent event) {
        if (event.getProject().getProperty(LeveledLogger.SMS_PHONE_NUMBERS_PARAMETER) == null) {
            System.out.println("No " + LeveledLogger.SMS_PHONE_NUMBERS_PARAMETER
                               + " specified, not sending SMS");
        }
    }

    public void targetStarted(BuildEvent event) {
    }

    public void targetFinished(BuildEvent event) {
    }

    public void taskStarted(BuildEvent event) {
    }

    public void taskFinished(BuildEvent event) {
    }

    /**
     * Sends a critical message to every number while fewer than smsMaxCount
     * texts were sent in this build.
     */
    public synchronized void messageLogged(BuildEvent event) {
        Project project = event.getProject();
        if (event.getPriority() != CRITICAL || project == null) {
            return;
        }
        String numbers = project.getProperty(LeveledLogger.SMS_PHONE_NUMBERS_PARAMETER);
        String maxCount = project.getProperty(LeveledLogger.SMS_MAX_COUNT_PARAMETER);
        int max = (maxCount == null) ? LeveledLogger.DEFAULT_SMS_MAX_COUNT
                                     : Integer.parseInt(maxCount.trim());
        if (numbers == null || sentCount >= max) {
            return;
        }
        sentCount++;
        LogMailer mailer = new LogMailer(project);
        mailer.setTo(numbers);
        mailer.setSubject("Build: " + project.getProperty("ant.project.name"));
        mailer.appendMessage(event.getMessage());
        try {
            mailer.sendMail();
        } catch (BuildException exc) {
            err.println("Error sending SMS: " + exc.getMessage());
        }
    }
}
