/*
 * Runs the build task through generated and hand-written build files, using make for Makefile
 * projects and msdev for a workspace. It checks the printed command line, the echoed lines and the
 * summary of error and warning counts.
 */
package buildsystem;

import static buildsystem.AntRun.ant;
import static buildsystem.AntRun.folder;
import static buildsystem.AntRun.generateBuildFiles;
import static buildsystem.AntRun.read;
import static buildsystem.AntRun.write;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Jobs 2 and 4: the build task runs make (or msdev) and sorts its output. */
public class MakeTasksTest {

    @Test
    public void generatedBuildFileRunsMakeInOrderAndCountsEveryLine() throws Exception {
        File dir = folder();
        write(dir, "app/Makefile", "PROJ_NAME = app\nPROJ_ROOT_DIR = ..\n"
                + "DEPENDENT_LIBRARIES = $(PROJ_ROOT_DIR)/util\n\n"
                + "BUILD:\n\t@echo building app\n");
        // util prints one error line and one warning line but exits 0, so it must succeed with one
        // error and one warning counted.
        write(dir, "util/Makefile", "PROJ_NAME = util\n\nBUILD:\n\t@echo building util\n"
                + "\t@echo 'util.c:9: undefined symbol'\n\t@echo 'util.c:10: warning: unused y'\n"
                + "\t@echo linked util\n");
        generateBuildFiles(dir);

        // Each of four runs of the same build must give the same lines, counts and order.
        for (int run = 0; run < 4; run++) {
            String output = ant(dir, "-f", "BuildFile.xml");
            assertTrue(output, output.contains("make DEBUG=1 BUILD"));
            assertTrue(output, output.contains("[build] building util"));
            assertTrue(output, output.contains("[build] util.c:9: undefined symbol"));
            assertTrue(output, output.contains("[build] util.c:10: warning: unused y"));
            assertTrue(output, output.contains("[build] linked util"));
            assertTrue(output, output.contains("Project: util SUCCEEDED: 1 error(s), 1 warning(s)"));
            // util's summary must come before app's first line, so util finishes before app
            // starts.
            assertTrue(output, output.indexOf("Project: util") < output.indexOf("building app"));
            assertTrue(output, output.contains("Project: app SUCCEEDED: 0 error(s), 0 warning(s)"));
        }
        // These two variations run only target util, both with Configuration=Release.
        String release = ant(dir, "-f", "BuildFile.xml", "-DConfiguration=Release", "-DAction=CLEAN", "util");
        assertTrue(release, release.contains("make CLEAN"));
        String purify = ant(dir, "-f", "BuildFile.xml", "-DConfiguration=Release", "-DPurify=true", "util");
        assertTrue(purify, purify.contains("make DEBUG=1 PURIFY=1 BUILD"));
        // Adds prependLines="0" to every build element; the last output line and the counts must
        // still appear.
        write(dir, "BuildFile.xml", read(new File(dir, "BuildFile.xml")).replace("<build ", "<build prependLines=\"0\" "));
        String unbuffered = ant(dir, "-f", "BuildFile.xml", "util");
        assertTrue(unbuffered, unbuffered.contains("[build] linked util"));
        assertTrue(unbuffered, unbuffered.contains("Project: util SUCCEEDED: 1 error(s), 1 warning(s)"));
    }

    @Test
    public void msdevBuildsTheWorkspaceTargetAndFailsOnAMissingFile() throws Exception {
        File dir = folder();
        write(dir, "ws/all.dsw", "Microsoft Developer Studio Workspace File\n");
        write(dir, "build.xml", "<project default='core'>"
                + "<taskdef name='msdev' classname='buildsystem.tasks.MsdevTask'/>"
                + "<target name='core'><msdev target='core' file='ws/all.dsw' configuration='Release'/>"
                + "</target><target name='gui'><msdev target='gui' file='ws/none.dsw'/></target></project>");

        // The default target core builds ws/all.dsw in Release and must print the configuration
        // line for core.
        String output = ant(dir);
        assertTrue(output, output.contains("Configuration: core - Win32 Release"));
        assertTrue(output, output.contains("Project: core SUCCEEDED: 0 error(s), 0 warning(s)"));
        // Target gui names a workspace file that does not exist, which must count as one error and
        // fail the project.
        output = ant(dir, "gui");
        assertTrue(output, output.contains("Project: gui FAILED: 1 error(s), 0 warning(s)"));
    }
}
