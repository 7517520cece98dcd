package buildsystem.tasks;

import buildsystem.installer.Files;
import buildsystem.log.LevellingStreamHandler;
import buildsystem.tasks.element.Action;
import buildsystem.tasks.element.Environment;
import buildsystem.tasks.element.FileRegistration;
import buildsystem.tasks.element.InitialisationAction;
import buildsystem.tasks.element.Page;
import buildsystem.tasks.element.PostInstallCommands;
import buildsystem.tasks.element.RegistryCheck;
import buildsystem.tasks.element.RegistrySettings;
import buildsystem.tasks.element.Services;
import buildsystem.tasks.element.Shortcuts;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task that generates an NSIS script and compiles it.
 */
public class Installer extends Task {

    /**
     * Compiler output lines matching these patterns are passed to LevellingStreamHandler in
     * compile(); matching is case-sensitive, so "Error" and "warning" must match as written.
     */
    private static final String DEFAULT_ERROR_REGEX = "^Error.*$";
    private static final String DEFAULT_WARNING_REGEX = "^warning.*$";
    private static final int DEFAULT_PREPEND_LINES = 1;
    private String warningRegex = DEFAULT_WARNING_REGEX;
    private String errorRegex = DEFAULT_ERROR_REGEX;
    private int prependLines = DEFAULT_PREPEND_LINES;

    private final String[] HEADER = {
        "Name \"transActive\"\n",
        "Outfile \"install.exe\"\n",
        "!include \"MUI.nsh\"\n"
    };

    /**
     * MUI_LANGUAGE has to come after the page macros.
     */
    private final String[] DEFAULTPAGES = {
        "!insertmacro MUI_PAGE_INSTFILES\n",
        "!insertmacro MUI_UNPAGE_CONFIRM\n",
        "!insertmacro MUI_UNPAGE_INSTFILES\n",
        "!define MUI_ABORTWARNING\n",
        "!insertmacro MUI_LANGUAGE \"English\"\n",
        "!insertmacro MUI_RESERVEFILE_INSTALLOPTIONS\n"
    };

    /**
     * The StrFunc macros must be declared at top level, once each, before functions or sections
     * use them.
     */
    private final String[] MISC = {
        "AutoCloseWindow false\n",
        "!include \"StrFunc.nsh\"\n",
        "${StrRep}\n",
        "${StrStr}\n",
        "${StrTok}\n"
    };


    //Instance variables.
    private String destination = null;
    private String compiler = null;
    private String scriptFileName = "script.nsi";
    private final Vector actions = new Vector();
    private final Vector initActions = new Vector();

    /**
    * Accessor for the Destination element.
    * @param destination The installation directory.
    */
    public void setDestination( String destination )
    {
        this.destination = destination;
    }

    /**
    * Accessor for the Compiler element.
    * @param compiler The .nsi compilation application.
    */
    public void setCompiler( String compiler )
    {
        this.compiler = compiler;
    }

    /**
    * Accessor for the ScriptFileName element.
    * @param scriptFileName The name of the generated NSIS script file.
     */
    public void setScriptFileName( String scriptFileName )
    {
        this.scriptFileName = scriptFileName;
    }

    /**
    * Adds an action to the script.
    * @param action The action to add to the script.
     */
    private void addAction( Action action )
    {
        this.actions.add( action );
        // Every action is also kept in actions, so an InitialisationAction contributes header,
        // .onInit, install and uninstall script.
        if( action instanceof InitialisationAction )
        {
            this.initActions.add( action );
        }
    }

    /**
     * Adds a specific regitry check to the script.
     *
     * @param registryCheck     The check to make.
     */
    public void addConfiguredRegistryCheck( RegistryCheck registryCheck )
    {
        addAction( registryCheck );
    }

    /**
     * Adds a set of files to the script.
     *
     * @param set     Set of files to add to the script.
     */
    public void addConfiguredFileSet( FileSet set )
    {
        // Files receives destination as it is at the moment this element is added, so the
        // destination attribute must already be set.
        Files files = new Files( this.destination, getProject(), set );
        addAction( files );
    }

    /**
     * Adds a specific registration to the script.
     *
     * @param reg   The registration to add.
     */
    public void addConfiguredFileRegistration( FileRegistration reg )
    {
        addAction( reg );
    }

    /**
     * Adds specific environment settings to the script.
     *
     * @param env   Environment settinsg to apply to the script.
     */
    public void addConfiguredEnvironment( Environment env )
    {
        addAction( env );
    }

    /**
     * Adds shortcuts to the script.
     *
     * @param shortcuts     The shortcuts to add to the script.
     */
    public void addConfiguredShortcuts( Shortcuts shortcuts )
    {
        addAction( shortcuts );
    }

    /**
     * Adds a command to be executed after installation to the script.
     *
     * @param commands  Commands to execute after installation.
     */
    public void addConfiguredPostInstallCommands( PostInstallCommands commands )
    {
        addAction( commands );
    }

    /**
     * Adds services to the script.
     *
     * @param services  Services to add to the script.
     */
    public void addConfiguredServices( Services services )
    {
        addAction( services );
    }

    /**
     * Adds certain registry settings to the script.
     *
     * @param settings  Registry settings to be added to the script.
     */
    public void addConfiguredRegistrySettings( RegistrySettings settings )
    {
        addAction( settings );
    }

    /**
     * Adds a particular "page" read-input element
     *
     * @param page  The page to add to the script.
     */
    public void addConfiguredPage( Page page )
    {
        addAction( page );
    }

    /**
    * Generates the installation script.
    * @return A string representing the appropriate install script.
     */
    private String generateScript()
    {
        StringBuffer script = new StringBuffer();
        for( int i = 0; i < HEADER.length; ++i )
        {
            script.append( HEADER[i] );
        }
        // Header scripts from initialisation actions go before DEFAULTPAGES, so any pages they
        // insert are shown ahead of the install-files page.
        for( int i = 0; i < initActions.size(); ++i )
        {
            script.append( ( (InitialisationAction)initActions.get( i ) ).headerScript() );
        }
        for( int i = 0; i < DEFAULTPAGES.length; ++i )
        {
            script.append( DEFAULTPAGES[i] );
        }
        for( int i = 0; i < MISC.length; ++i )
        {
            script.append( MISC[i] );
        }
        // NSIS allows one .onInit, so every initialisation action's initScript is merged into this
        // single function, which runs before any page.
        script.append( "Function .onInit\n" );
        for( int i = 0; i < initActions.size(); ++i )
        {
            script.append( ( (InitialisationAction)initActions.get( i ) ).initScript() );
        }
        script.append( "FunctionEnd\n" );
        for( int i = 0; i < actions.size(); ++i )
        {
            script.append( ( (Action)actions.get( i ) ).installScript() );
        }
        script.append( "Section WriteUninstallExec\n" );
        script.append( "WriteUninstaller \"" + destination + "\\uninstall.exe\"\n" );
        // dumpLog takes its output path from the stack, so the path is pushed immediately before
        // the call.
        script.append( "Push \"c:\\transactive\\install.log\"\n" );
        script.append( "Call dumpLog\n" );
        script.append( "SectionEnd\n" );

        // The "un." prefix is required for a function to be callable from the Uninstall section.
        script.append( unStrStr() );
        script.append( GetParameters() );
        script.append( dumpLog() );

        script.append( "Section \"Uninstall\"\n" );
        // Uninstall steps run in reverse order of installation, so whatever an action creates last
        // is removed first.
        for( int i = actions.size() - 1; i >= 0; --i )
        {
            script.append( ( (Action)actions.get( i ) ).uninstallScript() );
        }
        script.append( "Delete \"" + destination + "\\uninstall.exe\"\n" );
        // Rmdir without /r removes only an empty directory, so destination goes only if the
        // actions' uninstall scripts emptied it.
        script.append( "Rmdir \"" + destination + "\"\n" );
        script.append( "ClearErrors\n" );
        script.append( "SectionEnd\n" );
        return script.toString();
    }

    /**
    * Generates the script, writes it to disk and compiles it.
    */
    public void execute()
    {
        if( writeScriptToFile( generateScript() ) )
        {
            compile();
        }
        actions.clear();
    }

    /**
     * Renders the script file in a file on disk.
     *
     * @param script The Script to write.
     *
     * @return <code>true</code> if write was successful 
     */
    public boolean writeScriptToFile( String script )
    {
        BufferedOutputStream scriptFile = null;
        try
        {
            // Written in the project base directory, where compile() runs the compiler on it.
            scriptFile = new BufferedOutputStream( new FileOutputStream( getProject().resolveFile( scriptFileName ) ) );
            scriptFile.write( script.getBytes( "UTF-8" ) );
            scriptFile.flush();
            scriptFile.close();
        }
        catch( IOException exc )
        {
            // -2 and -1 are levels below Project.MSG_ERR, the same values LeveledEcho uses for
            // "critical" and "summary".
            log( "Packaging failed: " + exc.toString(), -2 );
            return false;
        }
        finally
        {
            // Closes the file also when writing it failed; a second close does nothing.
            try
            {
                if( scriptFile != null )
                {
                    scriptFile.close();
                }
            }
            catch( IOException exc )
            {
            }
        }
        return true;
    }

    /**
     * NSIS function that writes each line of the install log list to the file named on the stack,
     * one line per item ending in CRLF; registers $0 to $6 are saved and restored, so callers keep
     * their values.
     */
    private final String dumpLog()
    {
        StringBuffer script = new StringBuffer();
        script.append(
            "!ifndef LVM_GETITEMCOUNT\n" +
            "!define LVM_GETITEMCOUNT 0x1004\n" +
            "!endif\n" +
            "!ifndef LVM_GETITEMTEXT\n" +
            "!define LVM_GETITEMTEXT 0x102D\n" +
            "!endif\n" +
            "\n" +
            "Function dumpLog\n" +
            "  Exch $5\n" +
            "  Push $0\n" +
            "  Push $1\n" +
            "  Push $2\n" +
            "  Push $3\n" +
            "  Push $4\n" +
            "  Push $6\n" +
            "\n" +
            "  FindWindow $0 \"#32770\" \"\" $HWNDPARENT\n" +
            "  GetDlgItem $0 $0 1016\n" +
            "  StrCmp $0 0 error\n" +
            "  FileOpen $5 $5 \"w\"\n" +
            "  StrCmp $5 0 error\n" +
            "    SendMessage $0 ${LVM_GETITEMCOUNT} 0 0 $6\n" +
            "    System::Alloc ${NSIS_MAX_STRLEN}\n" +
            "    Pop $3\n" +
            "    StrCpy $2 0\n" +
            "    System::Call \"*(i, i, i, i, i, i, i, i, i) i \\\n" +
            "      (0, 0, 0, 0, 0, r3, ${NSIS_MAX_STRLEN}) .r1\"\n" +
            "    loop: StrCmp $2 $6 done\n" +
            "      System::Call \"User32::SendMessageA(i, i, i, i) i \\\n" +
            "        ($0, ${LVM_GETITEMTEXT}, $2, r1)\"\n" +
            "      System::Call \"*$3(&t${NSIS_MAX_STRLEN} .r4)\"\n" +
            "      FileWrite $5 \"$4$\\r$\\n\"\n" +
            "      IntOp $2 $2 + 1\n" +
            "      Goto loop\n" +
            "    done:\n" +
            "      FileClose $5\n" +
            "      System::Free $1\n" +
            "      System::Free $3\n" +
            "      Goto exit\n" +
            "  error:\n" +
            "    MessageBox MB_OK error\n" +
            "  exit:\n" +
            "    Pop $6\n" +
            "    Pop $4\n" +
            "    Pop $3\n" +
            "    Pop $2\n" +
            "    Pop $1\n" +
            "    Pop $0\n" +
            "    Exch $5\n" +
            "FunctionEnd\n"
        );

        return script.toString();
    }

    /**
     * Uninstaller copy of StrStr: pops needle then haystack and pushes the haystack from the first
     * match onward, or "" if there is none, e.g. haystack "abcde", needle "cd" gives "cde".
     */
    private final String unStrStr()
    {
        StringBuffer script = new StringBuffer();
        script.append(
            "Function un.StrStr\n" +
            "Exch $R1 ; st=haystack,old$R1, $R1=needle\n" +
            "Exch    ; st=old$R1,haystack\n" +
            "Exch $R2 ; st=old$R1,old$R2, $R2=haystack\n" +
            "Push $R3\n" +
            "Push $R4\n" +
            "Push $R5\n" +
            "StrLen $R3 $R1\n" +
            "StrCpy $R4 0\n" +
            "; $R1=needle\n" +
            "; $R2=haystack\n" +
            "; $R3=len(needle)\n" +
            "; $R4=cnt\n" +
            "; $R5=tmp\n" +
            "loop:\n" +
            "  StrCpy $R5 $R2 $R3 $R4\n" +
            "  StrCmp $R5 $R1 done\n" +
            "  StrCmp $R5 \"\" done\n" +
            "  IntOp $R4 $R4 + 1\n" +
            "  Goto loop\n" +
            "done:\n" +
            "StrCpy $R1 $R2 \"\" $R4\n" +
            "Pop $R5\n" +
            "Pop $R4\n" +
            "Pop $R3\n" +
            "Pop $R2\n" +
            "Exch $R1\n" +
            "FunctionEnd\n"
            );
        return script.toString();
    }

    /**
     * Pushes the command line without the program name: a leading quote means the name ends at the
     * next quote, otherwise at the first space; spaces after it are skipped, e.g. "\"C:\a
     * b\setup.exe\" /S" gives "/S".
     */
    private final String GetParameters()
    {
        StringBuffer script = new StringBuffer();

        script.append(
            "Function GetParameters\n" +
            "  Push $R0\n" +
            "  Push $R1\n" +
            "  Push $R2\n" +
            "  Push $R3\n" +
            "  \n" +
            "  StrCpy $R2 1\n" +
            "  StrLen $R3 $CMDLINE\n" +
            "  \n" +
            "  ;Check for quote or space\n" +
            "  StrCpy $R0 $CMDLINE $R2\n" +
            "  StrCmp $R0 '\"' 0 +3\n" +
            "    StrCpy $R1 '\"'\n" +
            "    Goto loop\n" +
            "  StrCpy $R1 \" \"\n" +
            "  \n" +
            "  loop:\n" +
            "    IntOp $R2 $R2 + 1\n" +
            "    StrCpy $R0 $CMDLINE 1 $R2\n" +
            "    StrCmp $R0 $R1 get\n" +
            "    StrCmp $R2 $R3 get\n" +
            "    Goto loop\n" +
            "  \n" +
            "  get:\n" +
            "    IntOp $R2 $R2 + 1\n" +
            "    StrCpy $R0 $CMDLINE 1 $R2\n" +
            "    StrCmp $R0 \" \" get\n" +
            "    StrCpy $R0 $CMDLINE \"\" $R2\n" +
            "  \n" +
            "  Pop $R3\n" +
            "  Pop $R2\n" +
            "  Pop $R1\n" +
            "  Exch $R0\n" +
            "\n" +
            "FunctionEnd\n"
            );

        return script.toString();
    }

    /**
    * Compiles the generated script.
    */
    private final void compile()
    {

        LevellingStreamHandler streamHandler = new LevellingStreamHandler( this, errorRegex, warningRegex, prependLines );
        Execute exec = new Execute( streamHandler );
        exec.setAntRun( getProject() );
        Commandline commandLine = new Commandline();
        commandLine.setExecutable( compiler );
        // The compiler runs in the project base directory, so the script name and Outfile are
        // resolved there.
        exec.setWorkingDirectory( getProject().getBaseDir() );
        commandLine.addArguments( new String[] {
            scriptFileName
        } );
        log( commandLine.toString(), Project.MSG_INFO );
        exec.setCommandline( commandLine.getCommandline() );
        int status;
        try
        {
            status = exec.execute();
        }
        catch( IOException exc )
        {
            log( "Packaging failed: " + exc.toString(), -2 );
            return;
        }

        // A non-zero exit status is only logged; no BuildException is thrown, so the build
        // continues.
        if( status != 0 )
        {
            log( "Packaging failed.", -2 );
        }
        else
        {
            log( "Packaging succeeded.", -1 );
        }
    }
}
