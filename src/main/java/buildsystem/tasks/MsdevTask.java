/*
 * Runs msdev on a project or workspace file to make one target in the chosen configuration,
 * filtering its output through the parent's error and warning patterns. The constructor sets the
 * defaults, and execute builds four arguments and passes them to AbstractMakeTask.execute.
 */
package buildsystem.tasks;

import buildsystem.tasks.enumerated.BuildAction;

import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
* This class invokes msdev to build DSPs and DSWs.
* It captures the output from msdev, and supplies a summary including errors and warnings to the ant output.
*/
public class MsdevTask extends AbstractMakeTask
{
    private static String DEFAULT_ACTION = "BUILD";
    private static final String DEFAULT_ERROR_REGEX = "(.*Error: .*)|(.*error .*)|(.*File not found.*)|(failed to \\(or don't know how to)";
    private static final String DEFAULT_WARNING_REGEX = ".*warning .*";
    private static final int DEFAULT_PREPEND_LINES = 5;
    private BuildAction buildAction = new BuildAction();

    public MsdevTask()
    {
        super();
        buildAction.setValue( DEFAULT_ACTION );
        this.target = "";
        this.file = "";
        super.setErrorRegex( DEFAULT_ERROR_REGEX );
        super.setWarningRegex( DEFAULT_WARNING_REGEX );
        super.setPrependLines( DEFAULT_PREPEND_LINES );
    }


    public void setAction( BuildAction buildAction )
    {
        // A null action keeps the current one, which is BUILD unless changed.
        if( buildAction != null )
            this.buildAction = buildAction;
    }

    public void execute() throws BuildException
    {
        // Target and file start empty, so both attributes must be set or the task fails below.
        if( !target.equals( "" ) && !file.equals( "" ) )
        {
            String[] arguments = new String[4];

            arguments[0] = "\"" + file + "\"";
            arguments[1] = "/MAKE";
            // For target "app" and configuration "Debug" this gives "app - Win32 Debug", the
            // quoted project-configuration name msdev expects.
            arguments[2] = "\"" + target + " - Win32 " + super.getConfiguration().getValue() + "\"";
            // The action becomes a switch, for example /BUILD.
            arguments[3] = "/" + buildAction.getValue();

            try
            {
                super.execute( "msdev", arguments, true );
            }
            catch( IOException io )
            {
                throw new BuildException(
                    "Msdev couldn't execute task:\n" +
                    "Ensure c:\\Program Files\\Microsoft Visual Studio\\VC98\\bin\\VCVARS.bat has been run.\n" +
                    "Alteratively, set the appropriate environment variables in the system settings.\n" + io.toString()
                    );
            }
        }
        else
        {
            throw new BuildException( "The target and file attributes are not set" );
        }
    }
}
