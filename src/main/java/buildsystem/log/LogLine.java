package buildsystem.log;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/*
 * Store a line of text and its level
 */
public class LogLine {

    // Message at given level
    private int level;
    private String message;

    /** This is the only constructor */
    public LogLine(String message, int level)
        throws BuildException {

        // Size of level enables it to match up with msgOutputLevel
        if (level < -2 || level > Project.MSG_DEBUG) {
            // Allowed levels run from -2, the critical level, through -1 for summary, up to Ant's
            // MSG_DEBUG; the message itself is not checked.
            throw new BuildException("Level " + level + " is outside log level boundaries");
        } else {
            this.level = level;
            this.message = message;
        }
    }

    public String getMessage() {
        return this.message;
    }

    public int getLevel() {
        return this.level;
    }

};
