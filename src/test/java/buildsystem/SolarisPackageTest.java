/*
 * Drives a build that runs the solarispackage task over a staging tree, then checks the log, the
 * pkgmap inside the zipped result, and that the temp folder is emptied after both a successful and
 * a failing run.
 */
package buildsystem;

import static buildsystem.AntRun.ant;
import static buildsystem.AntRun.folder;
import static buildsystem.AntRun.read;
import static buildsystem.AntRun.run;
import static buildsystem.AntRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 12: SolarisPackage makes, translates and zips a package. */
public class SolarisPackageTest {

    @Test
    public void packageIsMadeWithOwnerGroupAndFileProperties() throws Exception {
        File dir = folder();
        new File(dir, "tmp").mkdir();
        write(dir, "staging/bin/tool", "tool");
        write(dir, "staging/lib/libx.so", "lib");
        write(dir, "post.sh", "echo installed\n");
        write(dir, "build.xml", "<project default='pkg'>"
                + "<taskdef name='solarispackage' classname='buildsystem.tasks.SolarisPackage'/>"
                + "<target name='pkg'><solarispackage tempDir='tmp' owner='bin' group='staff'>"
                + "<packageinfo pkg='ABCtool' name='Tool' arch='sparc' version='1.0'/>"
                + "<packagedependencies><packagedependency type='P' package='SUNWcsl' name='Core'/>"
                + "</packagedependencies><fileset dir='staging'/>"
                + "<fileproperty fileExpression='lib/.*' permission='0755' owner='root' group='bin'/>"
                + "<installscripts postInstallScript='post.sh'/></solarispackage></target></project>");

        String output = ant(dir);
        assertTrue(output, output.contains("Making the package succeeded."));
        assertTrue(output, output.contains("Translating the package succeeded."));
        // The regex needs a nonzero first digit after the label, so a reported size of zero fails.
        assertTrue(output, output.matches("(?s).*The size of transActive is: [1-9].*"));
        assertEquals(0, new File(dir, "tmp").list().length);
        // A second run over the same folder, with ABCtool.gz already present from the first, must
        // translate again.
        assertTrue(ant(dir).contains("Translating the package succeeded."));

        String pkgmap = run(new File(dir, "staging"), "sh", "-c", "gunzip -c ABCtool.gz | tar -xO ABCtool/pkgmap");
        // bin/tool matches no fileproperty, so it keeps the task-wide owner bin and group staff;
        // any four-digit mode starting with 0 is accepted.
        assertTrue(pkgmap, pkgmap.matches("(?s).*f none bin/tool 0\\d{3} bin staff.*"));
        // The lib directory also keeps the defaults, because lib/.* needs a slash after lib and so
        // matches only the file inside it.
        assertTrue(pkgmap, pkgmap.contains("d none lib 0755 bin staff"));
        assertTrue(pkgmap, pkgmap.contains("f none lib/libx.so 0755 root bin"));
        assertTrue(pkgmap, pkgmap.contains("i postinstall=tmp/postinstall"));
        // The package's own name must not show up as a listed entry.
        assertFalse(pkgmap, pkgmap.contains("none ABCtool"));

        String build = read(new File(dir, "build.xml"));
        // Only the script path changes, so the failure comes from the unreadable script.
        write(dir, "build.xml", build.replace("post.sh", "missing.sh"));
        output = ant(dir);
        assertTrue(output, output.contains("Unable to read the post-install script") && output.contains("BUILD FAILED"));
        write(dir, "build.xml", build);
        // With build.xml restored, a staged name containing a space is what makes the make step
        // fail.
        write(dir, "staging/my tool", "t");
        output = ant(dir);
        assertTrue(output, output.contains("Making the package failed.") && output.contains("BUILD FAILED"));
        // Even after a failed make, the temp folder must be left empty.
        assertEquals(0, new File(dir, "tmp").list().length);
    }
}
