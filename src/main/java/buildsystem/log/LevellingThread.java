package buildsystem.log;

import buildsystem.util.CircleBuffer;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.regexp.RegexpMatcher;
import org.apache.tools.ant.util.regexp.RegexpMatcherFactory;

/**
 * This class represents a thread used to divide a process's error
 * or output stream into different levels and log these different levels.
 */
public class LevellingThread extends Thread {

    private BufferedReader buff;
    private Task loggingTask;
    // Regular expressions classifying each line as error, warning or summary
    private RegexpMatcher errorExprMatcher;
    private RegexpMatcher warningExprMatcher;
    private RegexpMatcher summaryExprMatcher;
    // If other thread indicates that this thread should stop
    private volatile boolean running = true;
    // Reference to CircleBuffer to store messages for possible future write to log files
    private CircleBuffer circleBuff;
    private int errorCount;
    private int warningCount;

    public LevellingThread(Task task,
                           CircleBuffer circleBuff,
                           String errorRegExpr,
                           String warningRegExpr,
                           String summaryRegExpr,
                           BufferedReader bufferedReader) {
        RegexpMatcherFactory regExprMatchFactory = new RegexpMatcherFactory();
        this.loggingTask = task;

        this.errorExprMatcher = regExprMatchFactory.newRegexpMatcher();
        this.errorExprMatcher.setPattern(errorRegExpr);
        this.warningExprMatcher = regExprMatchFactory.newRegexpMatcher();
        this.warningExprMatcher.setPattern(warningRegExpr);
        // Summary matching is optional; with a null pattern no line is logged at the summary level
        // -1.
        if(summaryRegExpr != null){
            this.summaryExprMatcher = regExprMatchFactory.newRegexpMatcher();
            this.summaryExprMatcher.setPattern(summaryRegExpr);
        }
        this.circleBuff = circleBuff;
        this.buff = bufferedReader;
    }

    public int getNumErrors() {
        return this.errorCount;
    }

    public int getNumWarnings() {
        return this.warningCount;
    }

    /**
     * Reads until the end of the stream, or until stopRunning is seen between two lines. Checks
     * run in the order error, warning, summary, so a line matching both the error and warning
     * patterns counts only as an error.
     */
    public void run() {

        String line = null;
        try {
            line = buff.readLine();
            while(line != null && this.running) {
                if(errorExprMatcher.matches(line)){
                    // Clear out collected messages
                    while(circleBuff.getSize() > 0){
                        loggingTask.log((String)circleBuff.removeFirstElement(), Project.MSG_ERR);
                    }
                    loggingTask.log(line, Project.MSG_ERR);
                    errorCount++;
                } else if(warningExprMatcher.matches(line)){
                    while(circleBuff.getSize() > 0){
                        loggingTask.log((String)circleBuff.removeFirstElement(), Project.MSG_WARN);
                    }
                    loggingTask.log(line, Project.MSG_WARN);
                    warningCount++;
                } else if(summaryExprMatcher != null && summaryExprMatcher.matches(line)){
                    // Summary lines go straight to level -1 and leave any held lines in the
                    // buffer.
                    loggingTask.log(line, -1);
                } else if(circleBuff.isFull() && circleBuff.getSize() == 0){
                    // A buffer that holds no lines: the line is logged at INFO as it comes.
                    loggingTask.log(line, Project.MSG_INFO);
                } else {
                    // When the buffer is full, its first element is logged at INFO before the new
                    // line is added.
                    if(circleBuff.isFull()){
                        loggingTask.log((String)circleBuff.getFirstElement(), Project.MSG_INFO);
                    }
                    circleBuff.addElement(line);
                }
                line = buff.readLine();
            }
        } catch (IOException io){
             // A read failure is logged at the critical level -2 and ends the thread.
             loggingTask.log("Caught IO Expception: " + io , -2);
        }
    }

    /**
     * Tell this thread to stop. Note that this thread might be blocking on a read,
     * making it impossible for this thread to listen for the stop request.
     */
    public void stopRunning(){
        this.running = false;
    }

}
