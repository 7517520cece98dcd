package buildsystem.tasks.element;

/**
 * The check element can be used to check whether the value of a specific
 * registry key can be found. If this check fails then the installation aborts
 * and an informative message are printed out.
 */
public class Check {
    /*
     * Static counter
     */
    private static int instances = 0;

    /*
     * The instance id
     */
    private final int instance;

    /*
     * The root clause of the nsis ReadRegStr command
     */
    private String root;

    /*
     * The nsis subKey command
     */
    private String subKey;

    /*
     * The keyName name
     */
    private String keyName;

    /*
     * The error message
     */
    private String errorMsg;

    /**
     * initialise the instance to a unique ID and increment the counter
     */
    public Check() {
        // Ids are handed out in construction order from a counter shared by all instances and
        // never reset, so each check's labels in one generated script get a distinct suffix.
        instance = instances++;
        root = null;
        subKey = null;
        keyName = null;
        errorMsg = null;
    }

    /**
     * Sets the nsis root clause of the ReadRegStr command
     *
     * @param root
     *            the Root clause
     */
    public void setRoot(final String root) {
        this.root = root;
    }

    /**
     * Sets the nsis SubKey of the ReadRegStr command
     *
     * @param subKey
     *            the subKey
     */
    public void setSubKey(final String subKey) {
        this.subKey = subKey;
    }

    /**
     * Sets the nsis keyname of the ReadRegStr command
     *
     * @param keyName
     *            the keyName
     */
    public void setKeyName(final String keyName) {
        this.keyName = keyName;
    }

    /**
     * Sets the error message to report if the value of a key cannot be read
     * from the registry
     *
     * @param errorMsg
     *            the error message
     */
    public void setErrorMsg(final String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * tranforms the given piece of Ant XML into an nsis file snip
     *
     * @return the nsis file snip as String
     */
    public String toScript() {
        final StringBuffer script = new StringBuffer();
        // ReadRegStr sets the NSIS error flag when the value cannot be read, and IfErrors branches
        // on that flag. The fields are joined as given, so any quoting a root, subkey or name
        // needs must be part of its value.
        script.append("ReadRegStr $0 " + root + " " + subKey + " " + keyName
                + "\n");
        script.append("IfErrors checkFail" + instance + " checkSuccess"
                + instance + "\n");
        script.append("\"checkFail" + instance + ":\"\n");
        // /SD IDOK lets silent installs take the OK answer without showing the box.
        script.append("MessageBox MB_OK \"" + errorMsg + "\" /SD IDOK\n");
        // A failed check ends the installer here, so later checks and sections never run.
        script.append("Quit\n");
        script.append("\"checkSuccess" + instance + ":\"\n");
        return script.toString();
    }
}
