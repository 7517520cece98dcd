package buildsystem.tasks.element;

import java.util.Vector;

/**
 * The nsis extension to register/deregister a file class is used to: for etc
 * files like DLLs.
 *
 */
public class FileRegistration implements Action {

    /*
     * a list of file names to register/deregister
     */
    private final Vector filenames;

    /**
     * Creates a new Element to register files as DLLs or other COM objects
     */
    public FileRegistration() {
        super();
        filenames = new Vector();
    }

    /**
     * adds a file to be (de)registered
     *
     * @param file
     *            the name of the file with file extension
     */
    public void addConfiguredFileName(final FileName file) {
        // The name text is captured at configuration time, one entry per nested element, in order.
        filenames.add(file.toString());
    }

    /**
     * creates an install script that registers the given files
     *
     * @see buildsystem.tasks.element.Action#installScript()
     */
    public String installScript() {
        final StringBuffer script = new StringBuffer();
        script.append("Section \"File Registration\"\n");
        for (int i = 0; i < filenames.size(); i++) {
            // One ExecWait per file in list order, so each registration finishes before the next
            // one starts; /s suppresses regsvr32's dialogs.
            script.append("ExecWait \"regsvr32 /s "
                    + filenames.get(i) + "\"\n");
        }
        script.append("SectionEnd\n");

        return script.toString();

    }

    /**
     * The usual install silently does not give any feedback. The uninstall
     * should be silent too.
     *
     * @see buildsystem.tasks.element.Action#uninstallScript()
     */
    public String uninstallScript() {
        // Same order as install, with /u to unregister. Unlike installScript, the output is not
        // wrapped in a Section.
        final StringBuffer script = new StringBuffer();
        for (int i = 0; i < filenames.size(); i++) {
            script.append("ExecWait \"regsvr32 /u /s "
                    + filenames.get(i) + "\"\n");
        }
        return script.toString();

    }

}
