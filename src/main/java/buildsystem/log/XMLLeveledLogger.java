package buildsystem.log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.XmlLogger;

/*
 * XmlLogger that writes its XML to a file (XmlLogger.file, log.xml by default),
 * records the critical (-2) and summary (-1) levels by name and never fails a
 * build whose targets run in parallel.
 */
public class XMLLeveledLogger extends XmlLogger {

    // Property naming the XML log file, as XmlLogger reads it
    private static final String FILE_PARAMETER = "XmlLogger.file";

    private static final String DEFAULT_FILE = "log.xml";

    // Names of the levels below Ant's MSG_ERR, indexed by level + 2
    private static final String[] LEVEL_NAMES = {"critical", "summary"};

    // Marks a message of those levels until the XML is written
    private static final String MARK = "#level#";

    /**
     * The XML goes to a file, never to the console stream handed in here.
     *
     * @param output The console stream (ignored).
     */
    public void setOutputPrintStream(PrintStream output) {
    }

    /**
     * Records a critical or summary message with its level marked, so that
     * buildFinished can name the level.
     */
    public void messageLogged(BuildEvent event) {
        int level = event.getPriority();
        if (level >= 0) {
            super.messageLogged(event);
            return;
        }
        String message = event.getMessage();
        event.setMessage(MARK + LEVEL_NAMES[level + 2] + MARK + message, level);
        try {
            super.messageLogged(event);
        } finally {
            event.setMessage(message, level);
        }
    }

    /**
     * The task events of targets run in parallel arrive interleaved; XmlLogger
     * then finds another task on top of its stack, which must not end the build.
     */
    public void taskFinished(BuildEvent event) {
        try {
            super.taskFinished(event);
        } catch (RuntimeException mismatch) {
            // the task element is left out of the log
        }
    }

    /**
     * Writes the XML to the log file, naming the critical and summary levels.
     */
    public void buildFinished(BuildEvent event) {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        super.setOutputPrintStream(new PrintStream(xml, true));
        super.buildFinished(event);
        String text = xml.toString(StandardCharsets.UTF_8);
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            text = text.replace("\"debug\"><![CDATA[" + MARK + LEVEL_NAMES[i] + MARK,
                                "\"" + LEVEL_NAMES[i] + "\"><![CDATA[");
        }
        String fileName = event.getProject().getProperty(FILE_PARAMETER);
        if (fileName == null) {
            fileName = DEFAULT_FILE;
        }
        try (FileOutputStream file = new FileOutputStream(fileName)) {
            file.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException io) {
            System.err.println("Error writing XML log file: " + io.getMessage());
        }
    }
}
