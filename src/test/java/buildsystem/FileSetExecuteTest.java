package buildsystem;

import static buildsystem.AntRun.ant;
import static buildsystem.AntRun.folder;
import static buildsystem.AntRun.write;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 10: FileSetExecute runs each file two folders above it, within timeOut. */
public class FileSetExecuteTest {

    private static final String BUILD = "<project default='run'>"
            + "<taskdef name='fsexec' classname='buildsystem.tasks.FileSetExecute'/>"
            + "<target name='run'><fsexec timeOut='%s'><fileset dir='.' includes='**/bin/*.sh'/>"
            + "</fsexec></target></project>";

    @Test
    public void eachFileRunsInTheFolderTwoLevelsUp() throws Exception {
        // The folder is made canonical so that the expected paths are spelled the way pwd prints
        // them.
        File dir = folder().getCanonicalFile();
        write(dir, "suite/a/bin/run.sh", "#!/bin/sh\necho in $(pwd)\n").setExecutable(true);
        // b exits with 3, so within the same build one script must report success and the other
        // failure.
        write(dir, "suite/b/bin/run.sh", "#!/bin/sh\necho in $(pwd)\nexit 3\n").setExecutable(true);
        write(dir, "build.xml", String.format(BUILD, "5"));

        String output = ant(dir);
        assertTrue(output, output.contains("in " + dir + "/suite/a"));
        assertTrue(output, output.contains("in " + dir + "/suite/b"));
        assertTrue(output, output.contains("Execution succeeded."));
        assertTrue(output, output.contains("Execution failed."));
    }

    @Test
    public void aFileRunningPastTimeOutIsStopped() throws Exception {
        File dir = folder();
        write(dir, "suite/a/bin/hang.sh", "#!/bin/sh\nsleep 60\n").setExecutable(true);
        write(dir, "build.xml", String.format(BUILD, "1"));

        // A timeOut of 1 against a 60 second sleep must end the script with a failure and finish
        // the whole build in under 30 seconds.
        long start = System.currentTimeMillis();
        String output = ant(dir);
        assertTrue(output, output.contains("Execution failed."));
        assertTrue(System.currentTimeMillis() - start < 30000);
    }
}
