/*
 * Runs builds with the project's loggers and checks what they write: per-level BuildOutput files,
 * the console, log.xml, and mail delivered to a GreenMail SMTP server on local port 25. All tests
 * in the class share that server, and it is emptied before each test, so message counts are per
 * test.
 */
package buildsystem;

import static buildsystem.AntRun.ant;
import static buildsystem.AntRun.folder;
import static buildsystem.AntRun.generateBuildFiles;
import static buildsystem.AntRun.read;
import static buildsystem.AntRun.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 6, 7 and 8: levelled echo, log files, mail, parallel builds and their logging. */
public class LoggingTest {

    private static GreenMail smtp;

    @BeforeClass
    public static void startMailServer() {
        smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
        smtp.start();
    }

    @AfterClass
    public static void stopMailServer() {
        smtp.stop();
    }

    @Before
    public void emptyMailboxes() throws Exception {
        smtp.purgeEmailFromAllMailboxes();
    }

    @Test
    public void echoLevelsReachTheirFilesAndTheCriticalFileIsMailed() throws Exception {
        File dir = folder();
        write(dir, "build.xml", "<project default='echo'>"
                + "<taskdef name='lecho' classname='buildsystem.tasks.LeveledEcho'/>"
                + "<target name='echo'><lecho message='all broken' loglevel='critical'/>"
                + "<lecho message='two built' loglevel='summary'/>"
                + "<lecho message='look here' loglevel='warning'/></target></project>");

        // LeveledLogger is given a mail recipient and a server, so this run sends mail.
        String output = ant(dir, "-logger", "buildsystem.log.LeveledLogger",
                "-DLogMailer.to=dev@example.com", "-DLogMailer.server=localhost");
        // Each level file holds its own level and the more severe ones: the critical file has only
        // the critical line, the error file adds summary, and the warning file adds the warning
        // line.
        String critical = read(new File(dir, "BuildOutput.critical.txt"));
        assertTrue(critical.contains("[echo] [lecho] all broken"));
        assertFalse(critical.contains("two built"));
        String error = read(new File(dir, "BuildOutput.error.txt"));
        assertTrue(error.contains("all broken") && error.contains("two built"));
        assertFalse(error.contains("look here"));
        String warning = read(new File(dir, "BuildOutput.warning.txt"));
        assertTrue(warning.contains("two built") && warning.contains("look here"));
        assertTrue(output.contains("all broken") && !output.contains("look here"));

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        MimeMultipart parts = (MimeMultipart) mails[0].getContent();
        // The single mail has five parts: the first body carries the critical message, and the
        // fifth is the attachment BuildOutput.all.txt.
        assertEquals(5, parts.getCount());
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("all broken"));
        assertEquals("BuildOutput.all.txt", parts.getBodyPart(4).getFileName());

        // Without LogMailer.to, the logger prints a notice and no new mail arrives.
        output = ant(dir, "-logger", "buildsystem.log.LeveledLogger");
        assertTrue(output.contains("No LogMailer.to specified, not sending mail"));
        assertEquals(1, smtp.getReceivedMessages().length);
    }

    @Test
    public void parallelBuildRunsLevelsInOrderAndLogsToFilesXmlAndSms() throws Exception {
        File dir = folder();
        // The backslash continues DEPENDENT_LIBRARIES onto the next line, so app depends on both
        // lib1 and lib2.
        write(dir, "app/Makefile", "PROJ_NAME = app\nPROJ_ROOT_DIR = ..\n"
                + "DEPENDENT_LIBRARIES = $(PROJ_ROOT_DIR)/lib1 \\\n\t$(PROJ_ROOT_DIR)/lib2\n\n"
                + "BUILD:\n\t@echo building app\n\t@exit 2\n");
        // lib1 prints an error line and exits 1, which the asserts count as two errors; app exits
        // 2 with no error line and counts one; lib2 only warns.
        write(dir, "lib1/Makefile", "PROJ_NAME = lib1\n\nBUILD:\n\t@echo 'lib1.c:1: bad'\n\t@exit 1\n");
        write(dir, "lib2/Makefile", "PROJ_NAME = lib2\n\nBUILD:\n\t@echo 'lib2.c:4: warning: w'\n");
        generateBuildFiles(dir);

        String output = ant(dir, "-logger", "buildsystem.log.ParallelLogRedirector",
                "-f", "ParallelBuildFile.xml", "-DsmsPhoneNumbers=0400111222,0400333444",
                "-DsmsMaxCount=1", "-DLogMailer.server=localhost");
        String all = read(new File(dir, "BuildOutput.all.txt"));
        assertFalse(all, all.contains("Mismatch"));
        // In BuildOutput.all.txt, app's summary must come after both library summaries, so the
        // parallel levels ran in order.
        int app = all.indexOf("[app] [build] Project: app FAILED: 1 error(s), 0 warning(s)");
        assertTrue(all, app > all.indexOf("Project: lib1 FAILED: 2 error(s)"));
        assertTrue(all, app > all.indexOf("Project: lib2 SUCCEEDED: 0 error(s), 1 warning(s)"));
        assertTrue(all.indexOf("lib1") > 0 && all.indexOf("lib2") > 0);
        assertTrue(read(new File(dir, "BuildOutput.critical.txt")).contains("Project: app FAILED"));

        String xml = read(new File(dir, "log.xml"));
        for (String target : new String[] {"lib1", "lib2", "app", "parallelBuild"}) {
            assertTrue(xml, xml.contains("<target name=\"" + target + "\""));
        }
        // log.xml names the critical level in place of debug, while Ant's own warn level stays as
        // it is.
        assertTrue(xml, xml.contains("<message priority=\"critical\"><![CDATA[Project: lib1 FAILED"));
        assertTrue(xml, xml.contains("<message priority=\"warn\"><![CDATA[lib2.c:4: warning: w]]>"));

        // Two messages are received; each is addressed to both numbers, comma-separated, and
        // carries a FAILED line.
        MimeMessage[] texts = smtp.getReceivedMessages();
        assertEquals(2, texts.length);
        for (MimeMessage text : texts) {
            assertEquals("0400111222, 0400333444", text.getHeader("To", ","));
            assertTrue(GreenMailUtil.getBody(text).contains("FAILED"));
        }
    }
}
