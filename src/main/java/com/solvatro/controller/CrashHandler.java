/*
 * Installs a process-wide uncaught-exception handler that stops the drawing screen's timer thread
 * and shows a toast from a background looper thread. It then builds a plain-text report (package
 * version, OS release and model, Build fields as JSON, message and stack frames) and appends it to
 * a timestamped .log file on external storage. getInstance returns the single shared handler. init
 * must be called with a Context before any crash, so the previous default handler is captured and
 * the toast has a context. uncaughtException hands the crash to the previous handler only when
 * handleException returns false and one exists; otherwise it sleeps four seconds and asks the
 * application to exit.
 */
package com.solvatro.controller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.solvatro.note.NewDrawActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * CrashHandler, 程序异常捕捉的处理引擎
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static final boolean DEBUG = true;

    public static final String TAG = "CrashHandler";

    /**
     * Suffix appended to each crash file name built in saveCrashInfoToFile.
     */
    private static final String CRASH_REPORTER_EXTENSION = ".log";

    /**
     * Folder under the external storage root that holds every crash file; created on first write
     * if absent.
     */
    public static final String AGR_LOG_DIRECOTORY="sujiwanglog";

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls cannot build
     * two instances.
     */
    private static CrashHandler instance;

    // 程序的Context对象
    private Context mContext;

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    private CrashHandler() {

    }

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {

        mContext = context;

        // Must be read before the next line replaces it, otherwise the saved value would be this
        // handler itself and uncaughtException would call itself.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 如果用户没有处理则让系统默认的异常处理器来处理

        if (!handleException(ex) && mDefaultExceptionHandler != null) {

            mDefaultExceptionHandler.uncaughtException(thread, ex);

        } else {
            // This branch also runs when handleException returned false but no previous handler
            // was saved. The sleep gives the toast thread started in handleException time to show
            // before the exit call.
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                Log.e("TAG", "Error:", e);
            }
            WelApplication.getActivity().appExit(mContext);// 退出程序
        }

    }

    /**
     * Returns false only for a null throwable or when no current activity is known; those are the
     * cases uncaughtException can pass on to the previous handler.
     */
    public boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        final Context context = (Context) (WelApplication.getActivity()).getCurrentActivity();
        if (context == null) {
            return false;
        }

        // A crash while NewDrawActivity is current clears its static isSave flag and interrupts
        // and drops a live timerThread. Errors here are only printed, so the report is still
        // written.
        if (context.getClass().equals(
                NewDrawActivity.class)) {
            try {
                NewDrawActivity.isSave = false;
                if (NewDrawActivity.timerThread != null
                        && NewDrawActivity.timerThread.isAlive()) {
                    NewDrawActivity.timerThread.interrupt();
                    NewDrawActivity.timerThread = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 使用Toast来显示异常信息
        new Thread() {
            @Override
            public void run() {
                // The crashing thread may have no looper, so this new thread prepares one for
                // Toast; nothing here quits Looper.loop, so the thread runs until the process
                // ends.
                Looper.prepare();
                Toast.makeText(mContext, "很抱歉,程序出现异常即将终止", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();

        // 收集设备参数信息，保存到本地
        String report = getCrashReport(context, ex);

        // Written synchronously, before handleException returns true.
        saveCrashInfoToFile(report);

        // 返回true说明已经处理
        return true;
    }

    private void saveCrashInfoToFile(String excpMessage) {

        FileWriter fw = null;
        PrintWriter pw = null;
        try {
            // The name is precise to the minute, and the file is opened in append mode, so crashes
            // within the same minute share one file.
            SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy年MM月dd日HH时mm分");
            Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
            String str = dateformat1.format(curDate);
            String fileName ="crash-" + str + CRASH_REPORTER_EXTENSION;

            String rootPath = "";
            // When external storage is not mounted the method returns without writing anything.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                rootPath = Environment.getExternalStorageDirectory().toString() + "/" +AGR_LOG_DIRECOTORY+"/";
                File file = new File(rootPath);
                if (!file.exists()) {
                    file.mkdirs();
                }

            } else {
                // 没有外部存储时不保存日志
                return;
            }
            String reportFile = rootPath + fileName;
            File reportRile = null;
            if (reportFile.equals("")) {
                return;
            } else {
                reportRile = new File(reportFile);
                if (!reportRile.exists()) {
                    reportRile.createNewFile();
                }
            }
            fw = new FileWriter(reportRile, true);
            pw = new PrintWriter(fw);

            // Separator line stamped with the current time (hh is the 12-hour field) that divides
            // reports appended to the same file.
            pw.println("<<----------------------"
                    + DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date())
                    + "---------------------->>");
            pw.println(excpMessage);

            // The finally block closes both writers again for the failure path; closing an already
            // closed writer has no effect.
            pw.close();
            fw.close();

        } catch (Exception e) {
            Log.e(TAG, "an error occured while writing report file...", e);
        } finally {
            if (pw != null) {
                pw.close();
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    Log.e(TAG,
                            "an error occured while finished writing report file then close io ...",
                            e);
                }
            }
        }

    }

    /**
     * The package lookup runs first, so a NameNotFoundException returns an empty report. The
     * context must be an Activity because it is cast for getTraceInfo.
     */
    private String getCrashReport(Context context, Throwable ex) {

        PackageManager pManager = context.getPackageManager();

        StringBuffer exceptionStr = new StringBuffer();

        try {

            PackageInfo packageInfo = pManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);

            exceptionStr.append("--->Version:" + packageInfo.versionName + "("

            + packageInfo.versionCode + ")");

            exceptionStr.append("\n");

            exceptionStr.append("--->Android:" + android.os.Build.VERSION.RELEASE + "("

            + android.os.Build.MODEL + ")\n");

            exceptionStr.append("--->System package Info:\n"

            + collectCrashDeviceInfo(context) + "\n");

            exceptionStr.append("--->System os Info:\n" + getMobileInfo() + "\n");

            exceptionStr.append("--->Exception:\n" + ex.getMessage() + "\n");
            exceptionStr.append("--->Exception stack:\n" + getTraceInfo((Activity) context, ex) + "\n");

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return exceptionStr.toString();
    }
    public static StringBuffer getTraceInfo(Activity activity, Throwable e) {
        StringBuffer sbf = new StringBuffer();
        // Frames come from the cause when one exists, otherwise from the throwable itself.
        Throwable ex = e.getCause() == null ? e : e.getCause();
        StackTraceElement[] stacks = ex.getStackTrace();
        for (int i = 0; i < stacks.length; i++) {
            // Each frame adds four lines: class, method, line number, and the chosen throwable's
            // toString repeated. A three-frame trace therefore gives twelve lines.
            sbf.append("Class:").append(stacks[i].getClassName()).append(";\n").append("method: ").append(stacks[i].getMethodName())
                    .append(";\n").append("line: ").append(stacks[i].getLineNumber()).append(";\n").append("Exception: ")
                    .append(ex.toString() + ".\n");
        }
        return sbf;
    }

    /**
     * 收集程序崩溃的设备信息
     * 
     * @param ctx
     */
    public String collectCrashDeviceInfo(Context ctx) {
        // Returns "[Active Package]" followed by a JSON object holding versionName ("not set" when
        // null) and versionCode as text; if the lookup fails the object stays empty, giving
        // "[Active Package]{}".
        StringBuilder sb = new StringBuilder();

        JSONObject activePackageJson = new JSONObject();

        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "not set"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";
                activePackageJson.put("versionName", versionName); // 关于包的信息
                activePackageJson.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error while collect package info", e);
        } catch (JSONException e) {
            Log.e("TAG", "Error while put json value", e);
        }

        sb.append("[Active Package]");
        sb.append(activePackageJson.toString());

        return sb.toString();
    }

    /**
     * 获取手机信息
     * 
     * @return
     */
    public String getMobileInfo() {
        JSONObject osJsonObject = new JSONObject();
        // Each declared field of Build is read with a null receiver, private ones included through
        // setAccessible, and stored under its name as a string. Fields that throw, such as
        // non-static ones, are logged and left out.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                osJsonObject.put(field.getName(), String.valueOf(field.get(null)));
            } catch (Exception e) {
                Log.e(TAG, "Error while collect crash info", e);
            }
        }
        return osJsonObject.toString();
    }

}
