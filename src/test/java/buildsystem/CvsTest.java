/*
 * Runs the cvs command line against a local repository made in a temporary folder. One test
 * commits files with FileCommit; the other builds a SequentialBuildFile in code, writes it out and
 * runs it with Ant.
 */
package buildsystem;

import static buildsystem.AntRun.ant;
import static buildsystem.AntRun.folder;
import static buildsystem.AntRun.read;
import static buildsystem.AntRun.run;
import static buildsystem.AntRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import buildsystem.buildfile.SequentialBuildFile;
import buildsystem.buildfile.target.CheckoutTarget;
import buildsystem.buildfile.target.ExecTarget;
import buildsystem.tasks.enumerated.BuildConfiguration;

import java.io.File;

import org.junit.Test;

/** Jobs 9 and 14: FileCommit, and a build file that checks out, stamps and runs. */
public class CvsTest {

    /** A local repository holding module core. */
    private static String repository(File dir) throws Exception {
        // Creates a repository under dir/repo and imports dir/import into it as module core; the
        // returned root is the path the tests pass to cvs -d.
        String root = new File(dir, "repo").getPath();
        File module = new File(dir, "import");
        // VersionGen.cpp holds two placeholder strings; after checkout, the file must hold the
        // quoted name and version given to addVersionInfo.
        write(module, "VersionGen.cpp", "const char* header = \"#headerArray\";\n"
                + "const char* version = \"#buildVersion\";\n");
        write(module, "run.sh", "echo ran \"$1\"\n");
        run(dir, "cvs", "-d", root, "init");
        run(module, "cvs", "-d", root, "import", "-m", "start", "core", "vendor", "start");
        return root;
    }

    @Test
    public void fileCommitAddsAndCommitsEachFile() throws Exception {
        File dir = folder();
        String root = repository(dir);
        run(dir, "cvs", "-d", root, "checkout", "core");
        File work = new File(dir, "core");
        write(work, "src/a.txt", "a");
        write(work, "src/b.txt", "b");
        write(work, "build.xml", "<project default='commit'>"
                + "<taskdef name='commit' classname='buildsystem.tasks.FileCommit'/>"
                + "<target name='commit'><commit cvsRoot='" + root + "'>"
                + "<fileset dir='src' includes='*.txt'/></commit></target></project>");

        // src is added to cvs before the task runs; the fileset names only the two .txt files
        // inside it.
        run(work, "cvs", "add", "src");
        String output = ant(work);
        // Two files, each added and then committed, must give four success lines; splitting on the
        // text and subtracting one counts its occurrences.
        assertEquals(output, 4, output.split("CVS command succeeded.").length - 1);
        String log = run(work, "cvs", "log", "src/a.txt", "src/b.txt");
        assertEquals(log, 2, log.split("automatic commit").length - 1);
    }

    @Test
    public void composedBuildFileChecksOutStampsAndRuns() throws Exception {
        File dir = folder();
        BuildConfiguration configuration = new BuildConfiguration();
        configuration.setValue("Release");
        SequentialBuildFile buildFile = new SequentialBuildFile("Checkout.xml", "execute", ".", configuration);
        CheckoutTarget checkout = new CheckoutTarget(repository(dir), "core", ".", "", "checkout");
        checkout.addVersionInfo("Core", "20.01.02.03");
        // "one two" is a single argument, so run.sh must echo it whole.
        ExecTarget exec = new ExecTarget("sh", new String[] {"core/run.sh", "one two"});
        // The exec target depends on checkout, so run.sh exists by the time it is run.
        exec.addDependency("checkout");
        buildFile.addTarget(checkout);
        buildFile.addTarget(exec);
        buildFile.printXML(new File(dir, "Checkout.xml"));
        assertTrue(new File(dir, "Checkout.xml").length() > 0);

        String output = ant(dir, "-f", "Checkout.xml");
        assertTrue(output, output.contains("ran one two\n"));
        String version = read(new File(dir, "core/VersionGen.cpp"));
        assertTrue(version, version.contains("\"Core\"") && version.contains("\"20.01.02.03\""));
    }
}
