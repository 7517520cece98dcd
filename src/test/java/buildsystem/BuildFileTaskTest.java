/*
 * Tests BuildFileTask from start to finish. Each test writes a source tree and a build.xml that
 * defines the task, runs Ant in a child process through AntRun, and then reads the generated build
 * files as plain text. The assertions match exact attribute strings, so any change to attribute
 * order or quoting in the written XML fails them.
 */
package buildsystem;

import static buildsystem.AntRun.ant;
import static buildsystem.AntRun.folder;
import static buildsystem.AntRun.read;
import static buildsystem.AntRun.write;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 1: BuildFileTask writes BuildFile.xml and ParallelBuildFile.xml. */
public class BuildFileTaskTest {

    @Test
    public void makefilesUnderBasedirGiveTargetsDirectoryTargetAndLevels() throws Exception {
        File dir = folder();
        // PROJ_ROOT_DIR is "..", so $(PROJ_ROOT_DIR)/libs/util resolves to src/libs/util, whose
        // Makefile names the project util; the generated app target must therefore depend on util.
        write(dir, "src/app/Makefile", "PROJ_NAME = app\nPROJ_ROOT_DIR = ..\n"
                + "DEPENDENT_LIBRARIES = $(PROJ_ROOT_DIR)/libs/util\n\nBUILD:\n\t@echo app\n");
        write(dir, "src/libs/util/Makefile", "PROJ_NAME = util\n\nBUILD:\n\t@echo util\n");
        write(dir, "src/Makefile", "PROJ_NAME = top\n\nBUILD:\n\t@echo top\n");
        // With basedir='src', file paths in the output are relative to src, and the libs pattern
        // yields a target of that name that depends on the project beneath it.
        write(dir, "build.xml", "<project default='gen'>"
                + "<taskdef name='buildfile' classname='buildsystem.tasks.BuildFileTask'/>"
                + "<target name='gen'><buildfile basedir='src'>"
                + "<fileset dir='src' includes='**/Makefile'/>"
                + "<directorytargets><pattern name='libs'/></directorytargets>"
                + "</buildfile></target></project>");

        // A -D property given to the generating run must be copied into BuildFile.xml as a
        // property element.
        assertTrue(ant(dir, "-DLogMailer.to=dev@example.com").contains("BUILD SUCCESSFUL"));
        String sequential = read(new File(dir, "src/BuildFile.xml"));
        assertTrue(sequential.contains("<property name=\"LogMailer.to\" value=\"dev@example.com\" />"));
        assertTrue(sequential.contains("<target depends=\"init, util\" name=\"app\">"));
        assertTrue(sequential.contains("file=\"app/Makefile\""));
        assertTrue(sequential.contains("<target depends=\"init, util\" name=\"libs\" />"));
        assertTrue(sequential.contains("file=\"Makefile\" purify=\"${Purify}\" target=\"top\""));
        // The generated file is run from src, the folder it was written to, and target top must
        // print its Makefile's echo.
        assertTrue(ant(new File(dir, "src"), "-f", "BuildFile.xml", "top").contains("[build] top"));
        assertTrue(sequential.contains("name=\"build\""));
        String parallel = read(new File(dir, "src/ParallelBuildFile.xml"));
        // util's call is located first, then the first </parallel> after it; app's call must lie
        // past that tag, so app runs in a later parallel block than the library it depends on.
        int util = parallel.indexOf("<ant antFile=\"ParallelBuildFile.xml\" target=\"util\"");
        int app = parallel.indexOf("</parallel>", util);
        assertTrue(util > 0 && parallel.indexOf("<ant antFile=\"ParallelBuildFile.xml\" target=\"app\"") > app);
    }

    @Test
    public void workspaceProjectsMatchingAnExcludeAreLeftOut() throws Exception {
        File dir = folder();
        // The workspace holds core and gui, and the Project_Dep_Name line makes gui depend on
        // core.
        write(dir, "ws/all.dsw", "Microsoft Developer Studio Workspace File, Format Version 6.00\n\n"
                + "Project: \"core\"=.\\core\\core.dsp - Package Owner=<4>\n\n"
                + "Package=<4>\n{{{\n}}}\n\n"
                + "Project: \"gui\"=.\\gui\\gui.dsp - Package Owner=<4>\n\n"
                + "Package=<4>\n{{{\n    Begin Project Dependency\n"
                + "    Project_Dep_Name core\n    End Project Dependency\n}}}\n");
        write(dir, "build.xml", "<project default='gen'>"
                + "<taskdef name='buildfile' classname='buildsystem.tasks.BuildFileTask'/>"
                + "<target name='gen'><buildfile buildConfiguration='Release'>"
                + "<fileset dir='.' includes='**/*.dsw'/>"
                + "<exclude><pattern name='gui'/></exclude>"
                + "</buildfile></target></project>");

        assertTrue(ant(dir).contains("BUILD SUCCESSFUL"));
        String sequential = read(new File(dir, "BuildFile.xml"));
        assertTrue(sequential.contains("file=\"ws/all.dsw\" purify=\"${Purify}\" target=\"core\""));
        assertTrue(sequential.contains("value=\"Release\""));
        assertFalse(sequential.contains("gui"));

        String build = read(new File(dir, "build.xml"));
        // Excluding core, which gui needs, must not drop it: verbose output reports core added
        // back, and gui still depends on it.
        write(dir, "build.xml", build.replace("name='gui'", "name='core'"));
        assertTrue(ant(dir, "-v").contains("Adding previously skipped target: core It is needed by: gui"));
        sequential = read(new File(dir, "BuildFile.xml"));
        assertTrue(sequential.contains("<target depends=\"init, core\" name=\"gui\">"));
        assertTrue(sequential.contains("target=\"core\""));

        // This run starts again from the build.xml that excludes gui; its out folder does not
        // exist, and the build must fail with a file error.
        write(dir, "build.xml", build.replace("<buildfile ", "<buildfile buildFileName='out/BuildFile.xml' "));
        String output = ant(dir);
        assertTrue(output, output.contains("BUILD FAILED") && output.contains("out/BuildFile.xml (No such file"));
    }
}
