/*
 * Ends a named app's processes in one of two ways. When a force kill is asked for and an su binary
 * is executable at either fixed system path, it runs "am force-stop" through a root shell.
 * Otherwise it asks ActivityManager to kill the app's background processes. Root availability is
 * checked once and cached in a static field. Commands go to the su process's stdin one per line,
 * followed by exit, and the exit code and captured stdout and stderr come back in a CommandResult.
 */
package com.evvovia.coolme.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.evvovia.coolme.AppContext;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class ProcessUtil {
    private static final String COMMAND_SU = "su";
    private static final String SU_COMMAND_PATH_BIN = "/system/bin/su";
    private static final String SU_COMMAND_PATH_XBIN = "/system/xbin/su";

    private static final String COMMAND_LINE_END = "\n";
    private static final String COMMAND_EXIT = "exit" + COMMAND_LINE_END;

    /**
     * Null until the first canBeRooted call and the cached answer afterwards, so an su binary that
     * appears later is not noticed while the process lives.
     */
    private static Boolean sCanBeRooted = null;

    private static boolean canBeRooted() {
        if (sCanBeRooted != null) {
            return sCanBeRooted.booleanValue();
        } else {
            File suBin = new File(SU_COMMAND_PATH_BIN);
            File suxBin = new File(SU_COMMAND_PATH_XBIN);

            // Either path is enough: with only /system/xbin/su executable, the answer is still
            // true.
            sCanBeRooted = suBin.canExecute() || suxBin.canExecute();
            return sCanBeRooted.booleanValue();
        }

    }

    /**
     * Resolved during class initialisation, so AppContext.getInstance() must already return a
     * usable context the first time ProcessUtil is touched.
     */
    private static ActivityManager sActivityManager = (ActivityManager) AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

    public static void KillProcess(String packageName, boolean forceKill) {
        // The root path is taken only when both conditions hold; a force kill on a device without
        // su falls through to killBackgroundProcesses.
        if (forceKill && canBeRooted()) {
            runRootCommand("am force-stop " + packageName);
        } else {
            sActivityManager.killBackgroundProcesses(packageName);
        }
    }

    /**
     * Runs a single command through su; true when the shell exits with 0. KillProcess does not use
     * the returned flag.
     */
    private static boolean runRootCommand(String command) {
        // Passes true so that execCommand also drains stdout and stderr after the shell exits.
        return execCommand(new String[]{command}, true).result == 0;
    }

    private static CommandResult execCommand(String[] commands, boolean isNeedResultMsg) {
        int result = -1;
        // A null or empty array returns result -1 with both messages null and starts no process.
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }
        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        DataOutputStream os = null;
        try {
            // Starts an interactive su shell, so commands are fed on its stdin rather than passed
            // as arguments.
            process = Runtime.getRuntime().exec(COMMAND_SU);
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped; the others are written as bytes in the platform
                // default charset, each followed by a newline and flushed.
                if (command == null) {
                    continue;
                }
                os.write(command.getBytes());
                os.writeBytes(COMMAND_LINE_END);
                os.flush();
            }
            // The shell keeps reading stdin until told to exit, so without this line waitFor below
            // would not return.
            os.writeBytes(COMMAND_EXIT);
            os.flush();
            // The shell's exit status becomes the result; -1 stays if an exception is thrown
            // before this point.
            result = process.waitFor();
            if (isNeedResultMsg) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String s;
                // Lines are appended without separators, so output of several lines comes back as
                // one run of text.
                while ((s = successResult.readLine()) != null) {
                    successMsg.append(s);
                }
                while ((s = errorResult.readLine()) != null) {
                    errorMsg.append(s);
                }
            }
        } catch (IOException e) {
            // Failures are only printed, and the method still returns a CommandResult built from
            // whatever values were set before the exception.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Close errors do not propagate, so process.destroy below still runs.
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
            }

            if (process != null) {
                process.destroy();
            }
        }
        // A message is null when output was not requested or when an exception happened before the
        // builders were created.
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(), errorMsg == null ? null : errorMsg.toString());
    }

    /**
     * Plain holder for a shell's exit code and its captured output; all fields are public and
     * mutable.
     */
    public static class CommandResult {
        public int result;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.result = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }

        @Override
        public String toString() {
            return "result = " + result + "\n" +
                    "successMsg = " + successMsg + "\n" +
                    "errorMsg = " + errorMsg;
        }
    }


}
