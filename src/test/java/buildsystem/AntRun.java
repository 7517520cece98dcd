package buildsystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs Ant the way a user does: in the folder of the build file, with the
 * project's classes on its class path and the stand-ins of stubs/ on PATH.
 */
public final class AntRun {

    private AntRun() {
    }

    /** A new empty folder for one test. */
    public static File folder() throws IOException {
        return Files.createTempDirectory("buildsystem").toFile();
    }

    /** Writes text to dir/name, making its folders. */
    public static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /** Reads a whole file. */
    public static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    /** Runs a program in dir and returns what it printed. */
    public static String run(File dir, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        builder.environment().put("PATH", new File("stubs").getAbsolutePath()
                + File.pathSeparator + System.getenv("PATH"));
        Process process = builder.start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    /** Runs Ant with the given arguments in dir and returns its console output. */
    public static String ant(File dir, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "org.apache.tools.ant.Main"));
        command.addAll(Arrays.asList(args));
        return run(dir, command.toArray(new String[0]));
    }

    /** Has BuildFileTask write BuildFile.xml and ParallelBuildFile.xml for the makefiles one folder below dir. */
    public static void generateBuildFiles(File dir) throws Exception {
        write(dir, "build.xml", "<project default='gen'>"
                + "<taskdef name='buildfile' classname='buildsystem.tasks.BuildFileTask'/>"
                + "<target name='gen'><buildfile><fileset dir='.' includes='*/Makefile'/>"
                + "</buildfile></target></project>");
        ant(dir);
    }
}
