package buildsystem.log;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.tools.ant.Project;

/*
 * Collects messages and then writes them to correct file
 */
public class LogBuffer {
    private Hashtable buffers;

    public LogBuffer() {
        buffers = new Hashtable(6);
    }

    /**
     * Appends the message to its own level and every level above it up to MSG_DEBUG, matching the
     * files LeveledLogger writes to. A warning (1) goes into buffers 1 to 4.
     */
    public void Log(String message, int level) {
        Integer key = null;
        StringBuffer messageBuffer = null;
        for (int i=level; i<=Project.MSG_DEBUG; i++) {
            key = new Integer(i);
            messageBuffer = (StringBuffer)buffers.get(key);
            if (messageBuffer == null) {
                messageBuffer = new StringBuffer(message);
                buffers.put(key, messageBuffer);
            } else {
                messageBuffer.append(message);
            }
        }
    }

    // Write the contents of a buffer at a given level to the selected log file
    public void writeLevel(FileWriter output, int level) throws IOException {
        Integer key = new Integer(level);
        StringBuffer messageBuffer = (StringBuffer)buffers.get(key);
        // Clearing after the write means a repeated call for the same level never writes the same
        // text twice.
        if (messageBuffer != null && output != null) {
            String message = messageBuffer.toString();
            if (message.length() > 0) {
                output.write(message);
                output.flush();
                // Clear out buffers to save space
                messageBuffer.setLength(0);
            }
        }
    }

};
