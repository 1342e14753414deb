/*
 * Writes tagged debug, info and error messages to the Android log, and copies debug messages to a
 * text file under the app's folder in external storage. Each instance captures a class and method
 * name once, when created, and puts them before every message. appendLog keeps the file to one
 * day: a file whose first line, a date header, is not today is started over.
 */
package hk.com.welviro.welviro;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FTLog {


    private String tag ;
    private String methodName;
    private long startTime;
    private static String filename = "igardener.txt";

    public FTLog(){
        // Reads class and method from stack frame index 3 once, at construction; every later call
        // on this instance logs under those names.
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        tag = ste[3].getClassName();
        methodName = ste[3].getMethodName() + "()";
        startTime = System.currentTimeMillis();
    }

    private void writeLog(File file, String str){
        BufferedWriter bw = null;
        try {
            // Opens in append mode and closes after each line, so every message is a separate
            // open, write and close.
            bw = new BufferedWriter(new FileWriter(file, true));
            bw.append(str);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void appendLog(Context context, String str) {

        SimpleDateFormat day = new SimpleDateFormat ("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat ("HH:mm:ss.SS");
        String strTime = time.format(new Date());
        String strDay = day.format(new Date());
        // Entries carry only the time; the day appears once, as the file's first line.
        String logs = strTime + " : " + str;


        String path = Environment.getExternalStorageDirectory()
                + "/Android/data/";
        File directory = new File(path, context.getPackageName());
        if (!directory.exists())
            directory.mkdirs();
        File file = new File(directory, filename);
        if (file.exists())
        {
            // start a new log when its first line is not today's date
            FileInputStream fstream = null;
            DataInputStream in = null;
            BufferedReader br = null;
            try {
                // Open the file that we wish to read
                fstream = new FileInputStream(file);
                // Convert our input stream to a BufferedReader
                in = new DataInputStream(fstream);
                br = new BufferedReader(new InputStreamReader(in));

                final String logsdate = br.readLine();
                // An existing empty file yields a null first line and is kept, so no date header
                // is written before its first entry.
                if (logsdate != null && !logsdate.equals(strDay)) {
                    file.delete();
                    file.createNewFile();
                    writeLog(file, strDay);
                }

                // Close the input stream
                br.close();
                in.close();
                fstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            writeLog(file, strDay);
        }
        writeLog(file,logs);

    }

    public void e(String string) {
        Log.e(tag, methodName + " " + string);
    }

    public void end(){
    }

    public File getLogFile(Context context){
        String path = Environment.getExternalStorageDirectory()
                + "/Android/data/";
        File directory = new File(path, context.getPackageName());
        if (!directory.exists())
            directory.mkdirs();
        File file = new File(directory, filename);
        return file;
    }

    public void i(String string) {
        Log.i(tag, methodName + " " + string);
    }

    public void p(Context context, String string) {
        Log.d(tag, methodName + " " + string);
        // The file copy puts a colon between tag and method name, whereas logcat gets the tag as a
        // separate field.
        appendLog(context,tag + " : " + methodName + " " + string);
    }

}
