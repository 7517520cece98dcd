/*
 * Turns an Ant FileSet into NSIS installer script text that copies its files under one destination
 * and removes them on uninstall. The constructor scans the set once, collapses the scanned paths
 * into single files and whole directories, and wraps each of them in a private FileAction.
 * installScript wraps the actions' output in one Section that starts at the destination, and
 * uninstallScript joins their removal lines in reverse order. Each FileAction expects the output
 * path to be the destination when it starts, and it restores that path when it ends.
 */
package buildsystem.installer;

import buildsystem.tasks.element.Action;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

public class Files implements Action
{
    private final Project project;
    private final String destination;
    /**
     * Filled once by generateActions, in length-sorted order, longest path first; both scripts
     * walk this array.
     */
    Action[] actions;

    /**
     * project must be set before generateActions runs, because the scan needs it.
     */
    public Files(String destination, Project project, FileSet set)
    {
        this.project = project;
        this.destination = destination;
        generateActions(set);
    }

    private void generateActions(FileSet set)
    {
        // Use NSIS directory creation to simplify the script.
        // Must find all file dependencies and collapse
        // them using the following steps:
        String[] files = set.getDirectoryScanner(project).getIncludedFiles();
        Vector fileList = new Vector();
        // 1) Replace a path/filename containing a space by its leading directory
        for (int i = 0; i < files.length; i++)
        {
            // The script takes Windows paths, whatever this platform's separator is.
            files[i] = files[i].replace(File.separatorChar, '\\');
            // Matches any path that contains whitespace anywhere.
            Pattern pattern = Pattern.compile("^\\S*\\s.*$");
            Matcher spaceMatcher = pattern.matcher(files[i]);
            if (spaceMatcher.matches())
            {
                // ok, its got a space - need to separate the path from the filename in order to move outside of it
                Pattern pathPattern = Pattern.compile("^(\\S*)(\\\\|/)\\S*\\s.*$");
                // The greedy group 1 backtracks to just before the first name that holds a space,
                // so "docs\my dir\f.txt" becomes "docs\". The trailing backslash marks the entry
                // as a whole directory.
                Matcher pathMatcher = pathPattern.matcher(files[i]);
                // A file with no folder is kept as it is.
                String path = pathMatcher.matches() ? pathMatcher.group(1) + pathMatcher.group(2) : files[i];
                fileList.add(path);
            }
            else
            {
                fileList.add(files[i]);
            }
        }
        String[] fileListArray = (String[])fileList.toArray(new String[0]);
        // 2) sort
        Arrays.sort(fileListArray, new StringSorter());
        // 3) remove (set to null) sub paths
        for (int i = 0; i < fileListArray.length; i++)
        {
            // For "docs\my file.txt", "docs\a.txt" and "readme.txt", step 1 gives "docs\",
            // "docs\a.txt" and "readme.txt". Sorting gives "docs\a.txt", "readme.txt", "docs\".
            // Here "docs\" nulls "docs\a.txt", which leaves "readme.txt" and "docs\".
            for (int j = 0; j < fileListArray.length; j++)
            {
                if (j!=i)
                {
                    // An entry without a trailing backslash is a single file, so the inner loop
                    // stops at once; only directory entries remove others.
                    if (fileListArray[i] != null && fileListArray[i].endsWith("\\"))
                    {
                        // startsWith also matches an identical entry, so two spaced files in one
                        // folder, which both become "docs\", collapse to one.
                        if (fileListArray[j] != null && fileListArray[j].startsWith(fileListArray[i]))
                            fileListArray[j] = null;
                    }
                    else
                        break;
                }
            }
        }
        // 4) repopulate array removing nulls
        fileList = new Vector();
        for (int i = 0; i < fileListArray.length; i++)
        {
            if (fileListArray[i] != null)
                fileList.add(fileListArray[i]);
        }
        actions = new Action[fileList.size()];
        // Every action gets the scanner's base directory, the root that the relative paths are
        // read from.
        for (int i = 0; i < fileList.size(); i++)
            actions[i] = new FileAction( (String)fileList.get(i), set.getDirectoryScanner(project).getBasedir().getPath());
    }

    public String installScript()
    {
        StringBuffer text = new StringBuffer();
        text.append("Section \"Copying Files " + hashCode() + "\"\n");//call to get a unique section name.
        // Sets the starting output path that each action assumes and restores.
        text.append("SetOutPath \"" + destination + "\"\n");
        for (int i = 0; i < actions.length; i++)
            text.append( actions[i].installScript() );
        text.append("SectionEnd\n");
        return text.toString();
    }

    public String uninstallScript()
    {
        StringBuffer text = new StringBuffer();
        // go backwards cuz they'll likely be in "deepest directory first" order, and we need to remove them in reverse order
        for (int i = actions.length-1; i >= 0 ; i--)
            text.append( actions[i].uninstallScript() );
        return text.toString();
    }

    /**
     * file is a path relative to base with backslash separators. A trailing backslash means the
     * whole directory is copied.
     */
    private class FileAction implements Action
    {
        private final String file;
        private final String base;

        public FileAction(String file, String base)
        {
            this.file = file;
            this.base = base;
        }

        public String installScript()
        {
            StringBuffer text = new StringBuffer();
            // A directory entry copies its whole tree recursively with /r, under the same relative
            // folder in the destination.
            if ( file.endsWith("\\"))
            {
                text.append("SetOutPath \"" + destination + "\\" + file.substring(0, file.length()-1) + "\"\n");
                text.append("File /a /r \"" + base + "\\"+file.substring(0, file.length()-1)+"\\*\"\n");
                text.append("SetOutPath \"" + destination + "\"\n");
            }
            else
            {
                // A file with no folder is copied straight into the destination, so the output
                // path does not change.
                if (file.lastIndexOf('\\') != -1)
                    text.append("SetOutPath \"" + destination + "\\" + file.substring(0,file.lastIndexOf('\\')) + "\"\n");
                // For "a\b.txt" this gives SetOutPath "dest\a" and then File /a "/oname=b.txt"
                // "base\a\b.txt".
                text.append("File /a \"/oname=" + file.substring( file.lastIndexOf('\\') + 1, file.length() ) + "\" \"" + base + "\\" + file + "\"\n");
                // Restores the destination output path so the next action starts from it.
                if (file.lastIndexOf('\\') != -1)
                    text.append("SetOutPath \"" + destination + "\"\n");
            }
            return text.toString();
        }

        public String uninstallScript()
        {
            StringBuffer text = new StringBuffer();
            // A directory entry is removed with its contents through Rmdir /r.
            if ( file.endsWith("\\"))
                text.append("Rmdir /r \""+destination+"\\"+file.substring(0,file.length()-1)+"\"\n");
            else
            {
                text.append("Delete \""+destination+"\\"+file+"\"\n");
                if (file.lastIndexOf('\\') != -1)
                {
                    // For "a\b\c.txt" the loop emits Rmdir for "dest\a\b\c.txt", then "dest\a\b",
                    // then "dest\a", and stops when no backslash is left.
                    int i = file.length();
                    while (i != -1)
                    {
                        text.append("Rmdir \""+destination+"\\"+file.substring(0, i)+"\"\n");
                        // Rmdir without /r fails on a directory that is not empty; ClearErrors
                        // resets the NSIS error flag after each attempt.
                        text.append("ClearErrors\n");
                        // Searches before i-1 so the backslash just cut off is skipped and the
                        // next level up is found.
                        i = file.substring(0, i-1).lastIndexOf("\\");
                    }
                }
            }
            return text.toString();
        }
    }

    /**
     * Orders longer strings first. Equal lengths compare as 0, and Arrays.sort on objects is
     * stable, so those keep their scan order.
     */
    private static class StringSorter implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            if ( ((String)o1).length() > ((String)o2).length() )
                return -1;
            if ( ((String)o1).length() < ((String)o2).length() )
                return 1;
            return 0;
        }

        public boolean equals(Object o)
        {
            return true;
        }
    }
}
