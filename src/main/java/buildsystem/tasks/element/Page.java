package buildsystem.tasks.element;

import java.util.Vector;

/**
 * This Class creates a non default Page for the installer
 *
 */
public class Page implements Action, InitialisationAction {

    /**
     * the name of the page (will be human readable)
     */
    private String name;

    /**
     * the file that contains the ini file for the page
     */
    private String file;

    /**
     * a list of fields for this page
     */
    private final Vector fields;

    /**
     * a list of custom checks for the pages data
     */
    private final Vector checks;

    /**
     * creates a new Instance of the NonDefaultPage
     *
     */
    public Page() {
        // name and file stay null until their setters run.
        super();
        fields = new Vector();
        checks = new Vector();
    }

    /**
     * sets the name of the ini file with the page definition
     *
     * @param text
     *            the name of the ini file
     */
    public void setFile(final String text) {
        file = text;
    }

    /**
     * sets the human readable name of the page
     *
     * @param text
     *            the name of the page
     */
    public void setName(final String text) {
        name = text;
    }

    /**
     * sets a new Check element for this page
     *
     * @param check
     *            the new check
     */
    public void addConfiguredCheck(final Check check) {
        checks.add(check);
    }

    /**
     * sets a new Field element for this page
     *
     * @param field
     *            the new field
     */
    public void addConfiguredField(final Field field) {
        fields.add(field);
    }

    /**
     * creates the header script that declares the variables of the fields and
     * registers the custom page
     * 
     * @see buildsystem.tasks.element.InitialisationAction#headerScript()
     */
    public String headerScript() {
        final StringBuffer text = new StringBuffer();

        for (int i = 0; i < fields.size(); ++i) {
            text.append("var "
                    + ((Field) fields.get(i)).getVariable() + "\n");
        }

        // The page is registered under this object's hashCode. installScript names its page
        // function the same way, and the same value suffixes every label this page emits.
        text.append("Page custom " + hashCode() + "\n");
        text.append("Reservefile " + file + "\n");

        return text.toString();
    }

    /**
     * creates an initialise script that will set variables according to silent
     * options. Only if this is a UI install all variable are set from page.
     * Otherwise all need to be set via command line options
     *
     * @return an install script
     */
    public String initScript() {
        final StringBuffer text = new StringBuffer();
        // Non-silent runs jump straight to endSilent. Silent runs fill each field's variable from
        // a "--switch=" command-line parameter instead of the page.
        text.append("IfSilent 0 endSilent" + hashCode() + "\n\n");
        for (int i = 0; i < fields.size(); i++) {
            text.append("  Call GetParameters\n");
            text.append("  Pop $2\n");
            // The quoted form "\"--switch=" is tried first, with '"' ending the value. If it is
            // absent, the search is retried unquoted and a space ends the value.
            text.append("  StrCpy $1 '\"'\n");
            text.append("  Push $2\n");
            text.append("  Push '\"--" + ((Field) fields.get(i)).getSilentSwitch()
                    + "='\n");
            text.append("  Call StrStr\n");
            text.append("  Pop $0\n");
            text.append("  StrCpy $0 $0 \"\" 1 # skip quote\n");
            // The next and done labels are built from the silent switch, so two fields with the
            // same switch in one generated function would produce duplicate labels.
            text.append("  StrCmp $0 \"\" \"\" next"
                    + ((Field) fields.get(i)).getSilentSwitch() + "\n");
            text.append("    StrCpy $1 ' '\n");
            text.append("    Push $2\n");
            text.append("    Push '--" + ((Field) fields.get(i)).getSilentSwitch()
                    + "='\n");
            text.append("    Call StrStr\n");
            text.append("    Pop $0\n");
            text.append("next" + ((Field) fields.get(i)).getSilentSwitch() + ":\n");
            text.append("  StrCmp $0 \"\" done"
                    + ((Field) fields.get(i)).getSilentSwitch() + "\n");
            text.append("    StrCpy $0 $0 \"\" 10\n");
            text.append("  # search for the next parameter\n");
            text.append("  Push $0\n");
            text.append("  Push $1\n");
            text.append("  Call StrStr\n");
            text.append("  Pop $1\n");
            text.append("  StrCmp $1 \"\" done"
                    + ((Field) fields.get(i)).getSilentSwitch() + "\n");
            text.append("  StrLen $1 $1\n");
            // Cuts the value at its terminator: "abc def" with a space terminator leaves "abc".
            text.append("  StrCpy $0 $0 -$1\n");
            text.append("done" + ((Field) fields.get(i)).getSilentSwitch() + ":\n");
            //using strtok this we are also able to escape the gui switches
            text.append("  ${StrTok} $" + ((Field) fields.get(i)).getVariable()
                    + " $0 \"=\" \"2\" \"1\"\n");
        }
      text.append("endSilent" + hashCode() + ":\n");
      // Both the silent and the interactive path reach this line, so the ini file is always
      // extracted.
      text.append("!insertmacro MUI_INSTALLOPTIONS_EXTRACT \"" + file + "\"\n");

        return text.toString();
    }

    /**
     * creates an install script that will be put after the install command to
     * do some data filtering and checking
     * 
     * @see buildsystem.tasks.element.Action#installScript()
     */
    public String installScript() {
        final StringBuffer text = new StringBuffer();

        text.append("Section \"" + name + "\"\n");

        // Silent installs skip reading the page, keeping the values initScript took from the
        // command line.
        text.append("IFSilent A"
                + hashCode() + "\n");

        for (int i = 0; i < fields.size(); i++) {
            // Each field's variable gets the "state" value of the ini section named after the
            // field.
            text.append("!insertmacro MUI_INSTALLOPTIONS_READ $"
                    + ((Field) fields.get(i)).getVariable() + " \"" + file
                    + "\" \"" + ((Field) fields.get(i)).getName() + "\" \"state\"\n");
        }

        text.append("A"
                + hashCode() + ":\n");
        // this only works if the install goes to a separate page
        text.append("SectionEnd\n");

        // Defined after SectionEnd, outside the section, with the same hashCode name that
        // headerScript registers with "Page custom".
        text.append("Function " + hashCode() + "\n");

        // The checks run before the page is shown; a failing check quits the installer.
        for (int i = 0; i < checks.size(); i++) {
            text.append(((Check) checks.get(i)).toScript());
        }

        text.append("!insertmacro MUI_HEADER_TEXT \"" + name + "\" \"" + name
                + "\"\n");
        text.append("!insertmacro MUI_INSTALLOPTIONS_DISPLAY \"" + file
                + "\"\n");
        text.append("FunctionEnd\n");

        return text.toString();
    }

    /**
     * creates an uninstall script that does nothing as this page has no effect
     * on uninstall
     * 
     * @see buildsystem.tasks.element.Action#uninstallScript()
     */
    public String uninstallScript() {
        // The page has no uninstall effect, so this is always empty.
        final StringBuffer text = new StringBuffer();

        return text.toString();
    }
}
