package buildsystem.log;

import buildsystem.util.CircleBuffer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecuteStreamHandler;

public class LevellingStreamHandler implements ExecuteStreamHandler{

    String summaryRegExpr;
    String warningRegExpr;
    private volatile CircleBuffer circleBuff; // circular buffer shared by error and output streams
    private String errorRegExpr;
    private LevellingThread errorThread;
    private Task loggingTask;
    private LevellingThread outputThread;

    public LevellingStreamHandler(Task task, String errorRegExpr,
                                  String warningRegExpr, String summaryRegExpr, int bufferSize) {
        this.loggingTask = task;
        this.errorRegExpr = errorRegExpr;
        this.warningRegExpr = warningRegExpr;
        this.summaryRegExpr = summaryRegExpr;
        this.circleBuff = new CircleBuffer(bufferSize);
    }

    public LevellingStreamHandler(Task task, String errorRegExpr,
                                  String warningRegExpr, int bufferSize) {
        this.loggingTask = task;
        this.errorRegExpr = errorRegExpr;
        this.warningRegExpr = warningRegExpr;
        this.summaryRegExpr = "1&!1";    // default summary pattern
        this.circleBuff = new CircleBuffer(bufferSize);
    }

    /**
     * Both stream setters must have run first; counts read while the threads are still running may
     * keep growing.
     */
    public int getNumErrors() {
        return errorThread.getNumErrors() + outputThread.getNumErrors();
    }

    public int getNumWarnings() {
        return errorThread.getNumWarnings() + outputThread.getNumWarnings();
    }

    public void setProcessErrorStream(InputStream is){
        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader errorBuf = new BufferedReader(reader);
        errorThread = new LevellingThread(loggingTask, circleBuff,
                        errorRegExpr, warningRegExpr, summaryRegExpr,errorBuf);
    }

    /**
     * The process's standard input is never written.
     */
    public void setProcessInputStream(OutputStream os){
    }

    public void setProcessOutputStream(InputStream is){
        InputStreamReader reader = new InputStreamReader(is);
        BufferedReader outputBuf = new BufferedReader(reader);
        outputThread = new LevellingThread(loggingTask, circleBuff,
                       errorRegExpr, warningRegExpr, summaryRegExpr, outputBuf);
    }

    /**
     * The threads are created by the stream setters, so both setters must be called before start.
     */
    public void start() throws IOException{
        this.errorThread.start();
        this.outputThread.start();
    }

    /**
     * Waits up to two seconds for each thread to read its stream to the end, which it reaches once
     * the process has ended, then tells both threads to stop and logs the lines still held in the
     * shared buffer at INFO. A thread whose stream a child of the process still holds open is left
     * waiting on its read and logs nothing more.
     */
    public void stop(){
        try {
            this.errorThread.join(2000);
            this.outputThread.join(2000);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        while (circleBuff.getSize() > 0) {
            loggingTask.log((String)circleBuff.removeFirstElement(), Project.MSG_INFO);
        }
        this.errorThread.stopRunning();
        this.outputThread.stopRunning();
    }



}
