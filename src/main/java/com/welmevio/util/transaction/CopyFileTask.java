/*
 * Transaction task that copies a source file or directory, or an input stream, to a destination,
 * and undoes the copy on rollback. Execute records whether the destination existed beforehand and
 * sets executed only after the copy finishes, so a second call only logs a warning. Rollback uses
 * those two flags plus force to decide whether to delete the destination. Both methods are
 * synchronized on the task instance.
 */
package com.welmevio.util.transaction;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;

import net.dramerio.util.FileUtil;
import net.dramerio.util.log.ClassLog;
import net.dramerio.util.log.ClassLogFactory;

/**
 * An executable {@link TransactionTask} to copy a File (or directory)
 *
 */
public class CopyFileTask extends TransactionTaskSupport {

    private static final ClassLog log = ClassLogFactory.getLog("welmevio.framework.transaction.CopyFileTask");

    public static final String NAME = "CopyFileTask";
   
    private File src, dest;
    
    /**
     * When true, rollback deletes the destination even if it existed before execute.
     */
    private boolean force = false;
    /**
     * Starts true so that a rollback before any execute returns without deleting anything.
     */
    private boolean existed = true;
    private FilenameFilter filter;
    /**
     * Set only by the stream constructor; src stays null in that case, which is how execute picks
     * stream mode.
     */
    private InputStream is;
    
    private boolean executed; 
    
    public CopyFileTask(File src, File dest, boolean forceRemove) {
        super(NAME);
        this.src = src;
        this.dest = dest;
        this.force = forceRemove;
    }
    
    public CopyFileTask(InputStream is, File dest, boolean forceRemove) {
        super(NAME);
        this.is = is;
        this.dest = dest;
        this.force = forceRemove;
    }
        
    @Override
    public synchronized void execute() throws Exception {
        if(executed) {
            log.warn("execute() task already executed");
            return;
        }
        // Existence must be sampled before copying, otherwise rollback could not tell a created
        // destination from one that was already there.
        if(!dest.exists()) {
            existed = false;
        }
        if(src != null) {
            FileUtil.copy(src,dest,filter);
        } else {
            //should be a Stream
            if(dest.isDirectory()) {
                log.warn("execute() trying to copy a stream to a file. Creating directory.");
                // When the destination is a directory, nothing is written from the stream; the
                // directory is only ensured to exist.
                FileUtil.makeSureDirectoryExists(dest);
            } else {
                // Parent directories are created first so the stream copy has somewhere to write.
                FileUtil.makeSureDirectoryExists(dest.getParentFile());
                try {
                    FileUtil.copyInputStreamToFile(is,dest);            
                } finally {
                    // The stream is closed whether or not the copy succeeds.
                    is.close();
                }
            }
        }
        executed = true;
    }
    
    @Override
    public synchronized void rollback() throws Exception {
        // executed is set only after the copy completes; after a failed execute dest is removed
        // on rollback only if this task created it.
        if(!executed && existed) {
            return;
        }
        // Example: the destination is absent, and the copy fails halfway. Then executed is false
        // and existed is false, so the early return is skipped and the partial destination is
        // deleted.
        if(force || !existed) {
            log.info("rollback() deleting: "+dest.getAbsolutePath());
            FileUtil.deleteFile(dest);
        }
    }
    
    /**
     * Passed only to the file-or-directory copy; stream mode ignores it.
     */
    public void setFilter(FilenameFilter filter) {
        this.filter = filter;
    }
    
    public FilenameFilter getFilter() {
        return this.filter;
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("CopyFileTask[");
        sb.append("from: ");
        if(src != null) {
            sb.append(src.getAbsolutePath());
        } else {
            sb.append("inpuStream");
        }
        sb.append(" dest: "+dest.getAbsolutePath()+"]");
        return sb.toString();
    }

}
