/*
 * Three Ant builds, each in a fresh folder, check version stamping, the turning of test result XML
 * into SQL scripts, and the filecopy fileset element inside copy. Each test writes its inputs and
 * build.xml, runs ant, then reads back files and log output.
 */
package buildsystem;

import static buildsystem.AntRun.ant;
import static buildsystem.AntRun.folder;
import static buildsystem.AntRun.read;
import static buildsystem.AntRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Jobs 5, 13 and 15: version stamping, test results to SQL, nested copy filesets. */
public class TasksTest {

    @Test
    public void versionTaskStampsEveryVersionFileFromTheTag() throws Exception {
        File dir = folder();
        // Both placeholders sit on one line, so a single read shows whether each was replaced.
        String source = "char* h = \"#headerArray\"; char* v = \"#buildVersion\";\n";
        File top = write(dir, "src/VersionGen.cpp", source);
        // A copy three folders deeper checks that the search under location is recursive.
        File nested = write(dir, "src/lib/deep/VersionGen.cpp", source);
        write(dir, "build.xml", "<project default='stamp'>"
                + "<taskdef name='version' classname='buildsystem.tasks.VersionTask'/>"
                + "<target name='stamp'><version location='src' headerText='Tool'"
                + " tag='CODE_9999_20010203'/><echo message='major ${Major} minor ${Minor}'/>"
                + "</target></project>");

        String output = ant(dir);
        assertTrue(output, output.contains("major 20.01 minor 02.03"));
        String stamped = "char* h = \"Tool\"; char* v = \"20.01.02.03\";\n";
        assertEquals(stamped, read(top));
        assertEquals(stamped, read(nested));
        output = ant(dir);
        // On rerun neither file changes, so the skip message must appear exactly twice, once per
        // file.
        assertEquals(output, 2, output.split("is unmodified, not writing.").length - 1);
    }

    @Test
    public void testResultsUnderAnOutputFolderBecomeSql() throws Exception {
        File dir = folder();
        write(dir, "results/core/output/result.xml", "<?xml version=\"1.0\" encoding='ISO-8859-1' standalone='yes' ?>\n<TestRun>"
                + "<FailedTests><FailedTest id=\"1\"><Name>CoreTest::load</Name>"
                + "<FailureType>Assertion</FailureType><Location><File>c:\\core\\t.cpp</File>"
                + "<Line>9</Line></Location><Message>can't load</Message></FailedTest></FailedTests>"
                + "<SuccessfulTests><Test id=\"2\"><Name>CoreTest::save</Name></Test>"
                + "<Test id=\"3\"><Name>CoreTest::open</Name></Test></SuccessfulTests></TestRun>");
        // This result sits directly under its test folder with no output folder between, and the
        // test expects it to be rejected.
        write(dir, "results/other/result.xml", "<TestRun/>");
        write(dir, "build.xml", "<project default='sql'>"
                + "<taskdef name='results' classname='buildsystem.tasks.TestResultXSLT'/>"
                + "<target name='sql'><results dest='sql' testType='unit'>"
                + "<fileset dir='results' includes='*/**/*.xml'/></results></target></project>");

        String output = ant(dir);
        // Processing goes on past the rejected file: it gets no SQL, while core still does.
        assertTrue(output, output.contains("Unable to process: other/result.xml"));
        assertFalse(new File(dir, "sql/other/result.xml.sql").exists());
        String sql = read(new File(dir, "sql/core/output/result.xml.sql"));
        assertTrue(sql, sql.startsWith("PREPARE unittest FROM 'INSERT INTO unittest "
                + "(path, testtype, name, result, message) VALUES (?, ?, ?, ?, ?)';\n"));
        String execute = "EXECUTE unittest USING @path, @testtype, @name, @result, @message;\n";
        // The path keeps only the part before the output folder; a failure stores its FailureType
        // as result and its message with the quote escaped by a backslash.
        assertTrue(sql, sql.contains("SET @path = 'core/', @testtype = 'unit', @name = 'CoreTest::load',"
                + " @result = 'Assertion', @message = 'can\\'t load';\n" + execute));
        // A successful test gets result PASS and an empty message.
        assertTrue(sql, sql.contains("SET @path = 'core/', @testtype = 'unit', @name = 'CoreTest::open',"
                + " @result = 'PASS', @message = '';\n" + execute));
        // One EXECUTE per test, one failed plus two successful; the PREPARE line holds none.
        assertEquals(3, sql.split("EXECUTE").length - 1);
    }

    @Test
    public void fileCopyElementSelectsUnderParentAndSourceDirAndRefusesFile() throws Exception {
        File dir = folder();
        write(dir, "src/a/x.h", "x");
        write(dir, "src/a/y.cpp", "y");
        write(dir, "src/b/z.h", "z");
        write(dir, "src/b/w.cpp", "w");
        // The first element joins parentSourceDir with sourceDir, the second parentSourceDir with
        // dir, and each applies its own pattern.
        write(dir, "build.xml", "<project default='copy'>"
                + "<typedef name='filecopy' classname='buildsystem.tasks.element.FileCopyElement'/>"
                + "<target name='copy'><copy todir='out'><filecopy parentSourceDir='src' sourceDir='a'"
                + " includes='*.h'/><filecopy parentSourceDir='src' dir='b' includes='*.cpp'/></copy></target>"
                + "<target name='file'><copy todir='out'><filecopy file='src/a/x.h'/></copy></target>"
                + "</project>");

        ant(dir);
        String[] copied = new File(dir, "out").list();
        // File.list gives no set order, so the names are sorted before comparing.
        java.util.Arrays.sort(copied);
        // Files land at the top of out, without a or b, so each fileset is rooted at the joined
        // folder.
        assertEquals("[w.cpp, x.h]", java.util.Arrays.toString(copied));
        String output = ant(dir, "file");
        assertTrue(output, output.contains("The file attribute cannot be used."));
    }
}
