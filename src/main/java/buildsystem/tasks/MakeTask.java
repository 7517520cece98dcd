package buildsystem.tasks;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.tools.ant.BuildException;

/**
 * This class is an abstraction of make tasks. It sets the basedir to the
 * directory containing the makefile before handing over to AbstractMakeTask.
 * 
 * The default make application is "make", but the makeapp attribute can be
 * set to any external make application. Any command-line arguments are treated
 * as options. Pseudo-targets are used in case the normal method of calling make
 * isn't acceptable. EG: nmake depend<br/>
 * {@literal e.g.: <make makeapp="nmake -P" action="depend"
 * file="src/makefile.nmk"/>}
 */
public class MakeTask extends AbstractMakeTask
{
    private static final String DEFAULT_MAKE_PROG = "make";
    private String buildAction = null;
    private String makeapp;

    public MakeTask()
    {
        super();
        // file stays null until set.
        file = null;
        makeapp = DEFAULT_MAKE_PROG;
    }

    public void setAction( String buildAction )
    {
        this.buildAction = buildAction;
    }

    /**
     * null keeps the current program, "make" by default.
     */
    public void setMakeapp( String makeapp )
    {
        if( makeapp != null )
            this.makeapp = makeapp;
    }

    /**
     * Override the executable task method. In here we formulate the necessary
     * "make" sub-task and handover to the superclasses handler.
     */
    public void execute() throws BuildException
    {
        // file must be set: basedir becomes the makefile's directory, "." for a file without a
        // separator, and a null file throws here. Only a configuration equal to Debug in any case
        // adds DEBUG=1.
        Vector   argumentsVector = new Vector();
        String[] arguments;

        // Set the basedir.
        int separator = file.lastIndexOf( System.getProperty( "file.separator" ) );
        this.setBasedir( new File( ( separator < 0 ) ? "." : file.substring( 0, separator ) ) );

        // Configure the command line options for "make".
        if( getConfiguration().getValue().equalsIgnoreCase( "Debug" ) )
            argumentsVector.add( getConfiguration().getValue().toUpperCase() + "=1" );

        if (getPurify())
            argumentsVector.add( "PURIFY=1" );

        if (getQuantify())
            argumentsVector.add( "QUANTIFY=1" );

        // A blank or whitespace-only action is left out, so make runs its default target; any
        // other action is passed untrimmed.
        if( buildAction != null && !buildAction.trim().equals( "" ) )
            argumentsVector.add( buildAction );

        // Copy the "make" arguments into an array.
        arguments = (String[])argumentsVector.toArray( new String[0] );

        // Run "make" application.
        try
        {
            super.execute( makeapp, arguments, false );
        }
        catch (IOException io)
        {
            throw new BuildException( "Unable to execute " + makeapp + "\n" + io.toString() );
        }
    }
}
