/*
 * Drives the Installer task with one of each nested element, then checks that makensis produced
 * install.exe and that demo.nsi holds the expected commands.
 */
package buildsystem;

import static buildsystem.AntRun.ant;
import static buildsystem.AntRun.folder;
import static buildsystem.AntRun.read;
import static buildsystem.AntRun.write;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 11: Installer writes an NSIS script and compiles it with makensis. */
public class InstallerTest {

    @Test
    public void scriptWithEveryElementCompilesToInstallExe() throws Exception {
        // The project sits one folder below the one Ant starts in, and several folder and file
        // names contain spaces, which the script must quote.
        File dir = new File(folder(), "proj");
        write(dir, "my files/a.txt", "a");
        write(dir, "my files/sub/b.txt", "b");
        write(dir, "my files/Release Notes.txt", "r");
        write(dir, "my files/docs/user guide.txt", "g");
        write(dir, "settings.reg", "REGEDIT4\n\n[HKEY_LOCAL_MACHINE\\SOFTWARE\\Demo]\n\"Value\"=\"1\"\n"
                + "\"Description\"=\"Demo Server\"\n");
        write(dir, "page.ini", "[Settings]\nNumFields=1\n\n[Field 1]\nType=Text\n");
        write(dir, "build.xml", "<project default='inst'>"
                + "<taskdef name='installer' classname='buildsystem.tasks.Installer'/>"
                + "<target name='inst'><installer destination='$PROGRAMFILES\\Demo App' compiler='makensis'"
                + " scriptFileName='demo.nsi'><fileset dir='my files'/>"
                + "<registrycheck><check root='HKLM' subKey='SOFTWARE\\Microsoft' keyName='Version'"
                + " errorMsg='Needs Windows'/></registrycheck>"
                + "<fileregistration><filename name='demo.dll'/></fileregistration>"
                + "<environment path='$PROGRAMFILES\\Demo\\bin'/>"
                + "<shortcuts><shortcut name='Demo' target='$PROGRAMFILES\\Demo\\demo.exe' args='-x'"
                + " location='Desktop'/><shortcut name='Café Tools' target='demo.exe'/></shortcuts>"
                + "<postinstallcommands><command install='demo.exe /init' uninstall='demo.exe /clean'/>"
                + "</postinstallcommands>"
                + "<registrysettings><registrysetting file='settings.reg'/></registrysettings>"
                + "<page name='Server' file='page.ini'><field name='Field 1' variable='SERVER'"
                + " silentSwitch='server'/></page></installer></target></project>");

        // Ant starts in the parent folder with -f, so relative names such as 'my files' and
        // settings.reg resolve against the build file's folder, which is Ant's default base
        // directory.
        String output = ant(dir.getParentFile(), "-f", "proj/build.xml");
        assertTrue(output, output.contains("Packaging succeeded."));
        assertTrue(new File(dir, "install.exe").length() > 0);
        String script = read(new File(dir, "demo.nsi"));
        // Location Desktop maps to $DESKTOP; the second shortcut has no location, so it goes to
        // $QUICKLAUNCH and keeps its non-ASCII name.
        assertTrue(script.contains("CreateShortCut \"$DESKTOP\\Demo.lnk\" \"$PROGRAMFILES\\Demo\\demo.exe\" \"-x\""));
        assertTrue(script.contains("CreateShortCut \"$QUICKLAUNCH\\Café Tools.lnk\""));
        assertTrue(script.contains("SetOutPath \"$PROGRAMFILES\\Demo App\\sub\""));
        assertTrue(script.contains("Delete \"$PROGRAMFILES\\Demo App\\Release Notes.txt\""));
        // Each value in the .reg file gets a DeleteRegValue for uninstall, with HKEY_LOCAL_MACHINE
        // written out in full.
        assertTrue(script.contains("DeleteRegValue \"HKEY_LOCAL_MACHINE\" \"SOFTWARE\\Demo\" \"Description\"\n"));
        // The page field's state is read into the variable SERVER, and its silent switch is pushed
        // as --server=.
        assertTrue(script.contains("MUI_INSTALLOPTIONS_READ $SERVER \"page.ini\" \"Field 1\" \"state\""));
        assertTrue(script.contains("Push '\"--server='"));
    }
}
