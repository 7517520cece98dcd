/*
 * Generates NSIS script text that adds one directory to the machine-wide PATH registry value on
 * install and removes it on uninstall. Call setPath first, since both scripts splice the path in
 * unquoted. installScript wraps its steps in a section, while uninstallScript emits bare commands
 * for the caller to place. The uninstall text calls un.StrStr, so the surrounding script must
 * define that function.
 */
package buildsystem.tasks.element;

public class Environment implements Action {

    private String path;

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String installScript() {
        StringBuffer script = new StringBuffer();
        script.append("Section \"Environment\"\n");
        script.append("strcpy $0 " + path + "\n");
        script.append("ReadRegStr $1 HKLM \"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\" \"path\"\n");
        // A trailing semicolon is dropped before prepending, so PATH "C:\a;" with new path X
        // becomes "X;C:\a", not "X;C:\a;".
        script.append("StrCpy $2 $1 1 -1 # copy last char\n");
        script.append("StrCmp $2 \";\" 0 +2 # if last char == ;\n");
        script.append("StrCpy $1 $1 -1 # remove last char\n");
        // An empty PATH skips the join, so $0 is written alone with no stray separator.
        script.append("StrCmp $1 \"\" AddToPath_NTdoIt\n");
        script.append("StrCpy $0 \"$0;$1\"\n");

        script.append("AddToPath_NTdoIt:\n");
        script.append("WriteRegExpandStr HKLM \"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\" \"path\" $0\n");
        // The broadcast tells running programs to reload the environment, and the timeout keeps a
        // hung window from blocking the installer.
        script.append("SendMessage ${HWND_BROADCAST} ${WM_WININICHANGE} 0 \"STR:Environment\" /TIMEOUT=5000\n");
        script.append("SectionEnd\n");

        return script.toString();
    }

    @Override
    public String uninstallScript() {
        StringBuffer script = new StringBuffer();
        script.append("strcpy $0 " + path + "\n");
        script.append("ReadRegStr $1 HKLM \"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\" \"path\"\n");
        script.append("StrCpy $5 $1 1 -1 # copy last char\n");
        // Appending ";" lets the search for "path;" also match the last entry.
        script.append("StrCmp $5 \";\" +2 # if last char != ;\n");
        script.append("StrCpy $1 \"$1;\" # append ;\n");

        script.append("push $1\n");
        script.append("push \"$0;\"\n");
        script.append("call un.StrStr\n");
        script.append("pop $2\n");

        // If the entry is not found, the registry is left untouched.
        script.append("StrCmp $2 \"\" unRemoveFromPath_done\n");

        script.append("StrLen $3 \"$0;\"\n");
        script.append("StrLen $4 $2\n");
        // Example: PATH "X;C:\a;" and path X give $2 "X;C:\a;", $3 2 and $4 7, so $5 is "" and $6
        // is "C:\a;", and the trailing ";" is then trimmed to "C:\a".
        script.append("StrCpy $5 $1 -$4 # $5 is now the part before the path to remove\n");
        script.append("StrCpy $6 $2 \"\" $3 # $6 is now the part after the path to remove\n");
        script.append("StrCpy $3 $5$6\n");

        script.append("StrCpy $5 $3 1 -1 # copy last char\n");
        script.append("StrCmp $5 \";\" 0 +2 # if last char == ;\n");
        script.append("StrCpy $3 $3 -1 # remove last char\n");

        script.append("WriteRegExpandStr HKLM \"SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment\" \"path\" $3\n");
        script.append("SendMessage ${HWND_BROADCAST} ${WM_WININICHANGE} 0 \"STR:Environment\" /TIMEOUT=5000\n");
        script.append("unRemoveFromPath_done:\n");

        return script.toString();
    }
}
