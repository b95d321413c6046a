/*
 * Queues log lines in memory and, through a writer loop, appends them to a log file and a separate
 * file of logcat output, rotating each to a single backup once it reaches 5 MB. write and
 * writeWithLevel only enqueue while running is true and wake the loop through lock; the loop waits
 * on lock when both queues are empty. A reader loop repeatedly dumps logcat into logcatLines while
 * the log stream is open. The two queues, streams and running flag are shared between callers and
 * these loops. stop closes both streams, empties both queues and cancels the tasks.
 */
package app.filelog;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.log.Log2;

import app.util.AppUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@Deprecated
public class LogWriter {
    /**
     * Formatted lines awaiting the log file; write appends at the tail and the writer loop drains
     * from the head.
     */
    private ArrayList<String> pendingLogs;
    private AsyncTask readTask;
    private AsyncTask writeTask;
    private File logcatFile;
    private final SimpleDateFormat dateFormat;
    private final Date date;
    private File logFile;
    private BufferedOutputStream logStream;
    private static LogWriter instance;
    private boolean running;
    private String logPath;
    private String backupLogPath;
    private String logcatPath;
    private String logcatBackupPath;
    /**
     * Monitor that write notifies and the idle writer loop waits on.
     */
    private Object lock;
    private ArrayList<String> logcatCommand;
    private ArrayList<String> clearCommand;
    /**
     * Lines read from logcat; the writer loop drains them only when pendingLogs is empty.
     */
    private ArrayList<String> logcatLines;
    private BufferedOutputStream logcatStream;

    /**
     * Maps android.util.Log constants to one letter; any other level prints as its number, e.g. 8
     * gives "8".
     */
    private String levelName(int level) {
        switch (level){
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            default:
                return level + "";
        }
    }

    /**
     * Closing first flushes buffered bytes into the file being renamed; an existing backup is
     * deleted so only one backup generation is kept.
     */
    private void backupLogFile() {
        try {
            closeLogStream();
            File file = new File(this.backupLogPath);
            if (file.exists()) {
                file.delete();
            }
            // logFile still names the old path afterwards, so the following openLogFile recreates
            // an empty file there.
            this.logFile.renameTo(file);
        } catch (Exception exception) {
            Log2.warn("LogWriter", "backup failed e" + exception);
        }
    }

    /**
     * Same rotation as backupLogFile, applied to the logcat file and its backup path.
     */
    private void backupLogcatFile() {
        try {
            closeLogcatStream();
            File file = new File(this.logcatBackupPath);
            if (file.exists()) {
                file.delete();
            }
            this.logcatFile.renameTo(file);
        } catch (Exception exception) {
            Log2.warn("LogWriter", "backup failed e" + exception);
        }
    }

    /**
     * Failures are only logged; the field stays set, so callers null it themselves.
     */
    private void closeLogcatStream() {
        if (null != this.logcatStream) {
            try {
                this.logcatStream.flush();
                this.logcatStream.close();
            } catch (Exception exception) {
                Log2.warn("LogWriter", "closeLogCatOutputStream failed " + exception);
            }
        }
    }

    /**
     * Flushes before closing so buffered lines reach disk; the field is not cleared here.
     */
    private void closeLogStream() {
        if (null != this.logStream) {
            try {
                this.logStream.flush();
                this.logStream.close();
            } catch (Exception exception) {
                Log2.warn("LogWriter", "closeOutputStream failed " + exception);
            }
        }
    }

    /**
     * cancel(true) may interrupt a running task; references are dropped so a repeated stop skips
     * them.
     */
    private void cancelTasks() {
        if (null != this.writeTask) {
            try {
                this.writeTask.cancel(true);
            } catch (Exception ignored) {
            }
            this.writeTask = null;
        }
        if (null != this.readTask) {
            try {
                this.readTask.cancel(true);
            } catch (Exception ignored) {
            }
            this.readTask = null;
        }
    }

    /**
     * Rechecks under the class lock, so concurrent first callers of getInstance still create a
     * single instance.
     */
    private synchronized static void createInstance() {
        if (instance == null) {
            instance = new LogWriter();
        }
    }

    public static LogWriter getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Formats as "yyyy-MM-dd HH:mm:ss:SSS" in the default locale; if formatting throws, the raw
     * millisecond count is returned instead.
     */
    private String timestamp() {
        long millistamp = System.currentTimeMillis();
        try {
            date.setTime(millistamp);
            return dateFormat.format(millistamp);
        } catch (Exception exception) {
            Log2.warnWithThrowable("LogWriter", exception);
            return millistamp + "";
        }
    }

    /**
     * Opens in append mode and writes a blank-line separator so each opening starts a visible new
     * block; any failure here stops the whole writer.
     */
    private void openLogFile() {
        try {
            logFile = new File(logPath);
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(logFile, true);
            logStream = new BufferedOutputStream(fos);
            logStream.write("\r\n\r\n".getBytes());
        } catch (Exception e) {
            Log2.warn("LogWriter", "openFile failed e" + e);
            stop();
        }
    }

    /**
     * Mirrors openLogFile, but a failure stops only the logcat side and leaves running unchanged.
     */
    private void openLogcatFile() {
        try {
            logcatFile = new File(logcatPath);
            if (!logcatFile.exists()) {
                logcatFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(logcatFile, true);
            logcatStream = new BufferedOutputStream(fos);
            logcatStream.write("\r\n\r\n".getBytes());
        } catch (Exception e) {
            Log2.warn("LogWriter", "openFile failed e" + e);
            stopLogcat();
        }
    }

    /**
     * Unwritten logcat lines are discarded; the main log and running flag are untouched.
     */
    private void stopLogcat() {
        Log2.info("LogWriter", "stopWriteLogCat");
        closeLogcatStream();
        logcatLines.clear();
        logcatFile = null;
        logcatStream = null;
    }

    /**
     * running is cleared before the streams close so the writer loop leaves its while on its next
     * check.
     */
    public void stop() {
        Log2.info("LogWriter", "stopWrite");
        stopLogcat();
        running = false;
        closeLogStream();
        pendingLogs.clear();
        logFile = null;
        logStream = null;
        cancelTasks();
    }

    /**
     * Prefixes time and level letter, e.g. Log.WARN with "x" gives "<time> W x"; the checks are
     * repeated inside write.
     */
    public void writeWithLevel(int level, String log){
        if (this.running && !TextUtils.isEmpty(log) ) {
            write(timestamp() + " "+levelName(level)+ " " + log);
        }
    }

    /**
     * Null or empty lines and calls while not running are dropped silently.
     */
    public void write(String log) {
        if (this.running && !TextUtils.isEmpty(log)) {
            try {
                this.pendingLogs.add(log);
            } catch (Exception exception) {
                Log.w("LogWriter", exception);
            }
            try {
                // notify must hold the monitor or it throws IllegalMonitorStateException; it wakes
                // the writer loop if it is waiting.
                synchronized (this.lock) {
                    this.lock.notify();
                }
            } catch (Exception exception) {
                Log.w("LogWriter", exception);
            }
        }
    }

    public LogWriter() {
        this.pendingLogs = new ArrayList<>();
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        this.date = new Date();
        this.running = false;
        this.lock = new Object();
        this.logcatCommand = new ArrayList<>();
        this.clearCommand = new ArrayList<>();
        this.logcatLines = new ArrayList<>();

        // The writer and logcat runnables are built here but never stored or scheduled.
        new Runnable() {
            @Override
            public void run() {
                Log.i("LogWriter", "mLogRunnable start " + running);
                // Each pass handles one line, giving pendingLogs priority over logcat lines.
                while (running) {

                    if (pendingLogs.size() > 0) {
                        try {
                            if (logFile == null) {
                                openLogFile();
                            }
                            // Rotation is checked before each line at 5 MB (5,242,880 bytes), so a
                            // file can pass the limit by at most one line.
                            if (logFile.length() >= 1024 * 1024 * 5) {
                                backupLogFile();
                                openLogFile();
                            }
                        } catch (Exception exception) {
                            Log2.warn("LogWriter", "writeLog failed " + exception);
                            stop();
                            // stop has cleared running, so continue ends the loop.
                            continue;
                        }
                        try {
                            // remove(0) takes the oldest line, keeping lines in arrival order.
                            String msg = pendingLogs.remove(0);
                            if (!TextUtils.isEmpty(msg)) {
                                logStream.write((msg + "\r\n").getBytes());
                            }
                        } catch (Exception exception) {
                        }
                    } else if (logcatLines.size() > 0) {
                        try {
                            if (logcatFile == null) {
                                openLogcatFile();
                            }
                            if (logcatFile.length() >= 1024 * 1024 * 5) {
                                backupLogcatFile();
                                openLogcatFile();
                            }
                        } catch (Exception exception) {
                            Log2.warn("LogWriter", "writeLogCat failed " + exception);
                            stopLogcat();
                            // stopLogcat emptied logcatLines, so the next pass writes pendingLogs
                            // or waits.
                            continue;
                        }
                        try {
                            String msg = logcatLines.remove(0);
                            if (!TextUtils.isEmpty(msg)) {
                                logcatStream.write((msg + "\r\n").getBytes());
                            }
                        } catch (Exception e) {
                        }

                    } else {
                        // Reached only when both queues are empty; only write notifies, so logcat
                        // lines added meanwhile wait for the next write.
                        synchronized (lock) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                Log2.warnWithThrowable("LogWriter", e);
                            }
                        }
                    }
                }
                Log.i("LogWriter", "mLogRunnable end " + running);
            }
        };

        new Runnable() {
            @Override
            public void run() {
                Process process = null;
                BufferedReader bufferedReader = null;
                try {
                    // Repeats the dump for as long as the main log stream is open.
                    while (logStream != null) {
                        // "logcat -d -v time" prints the current buffer with timestamps and exits,
                        // so readLine reaches end of stream and the outer loop dumps again.
                        process = Runtime.getRuntime().exec(logcatCommand.toArray(new String[logcatCommand.size()]));
                        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            logcatLines.add(line);
                        }
                        // The reader and process are closed before the next dump starts.
                        bufferedReader.close();
                        AppUtils.closeProcess(process);
                    }
                } catch (Exception ignored) {
                }
            }
        };

        // Filled after the runnables are built; the reader only reads the list when it runs.
        logcatCommand.add("logcat");
        logcatCommand.add("-d");
        logcatCommand.add("-v");
        logcatCommand.add("time");
        clearCommand.add("logcat");
        clearCommand.add("-c");
    }
}
