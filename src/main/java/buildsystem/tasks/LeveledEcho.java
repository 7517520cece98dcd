package buildsystem.tasks;

import buildsystem.tasks.enumerated.ELogLevel;

import org.apache.tools.ant.taskdefs.Echo;

/**
 * This class extends the standard Echo class to provide extra functionality for
 * logging.
 * The extra functionality is the ability to differentiate levels of messages.
 */
public class LeveledEcho extends Echo
{
    public void setLogLevel( ELogLevel echoLevel )
    {
        String option;
        option = echoLevel.getValue();
        // "critical" gives -2 and "summary" gives -1, both below MSG_ERR (0); any unrecognised
        // value falls back to MSG_DEBUG.
        if( option.equals( "critical" ) )
            this.logLevel = -2;
        else if( option.equals( "summary" ) )
            this.logLevel = -1;
        else if( option.equals( "error" ) )
            this.logLevel = project.MSG_ERR;
        else if( option.equals( "warning" ) )
            this.logLevel = project.MSG_WARN;
        else if( option.equals( "info" ) )
            this.logLevel = project.MSG_INFO;
        else if( option.equals( "verbose" ) )
            this.logLevel = project.MSG_VERBOSE;
        else
            this.logLevel = project.MSG_DEBUG;
    }

}
