/*
 * Copies, at construction, every top-level asset whose name contains the given text into the app's
 * external files directory, then gives out a file URI for the copy. copyAssets lists the assets,
 * opens each match and streams it through copyFile into a new file, keeping the last such file in
 * a field. getUri lists the assets again and, if any still match, returns that stored file's URI;
 * otherwise it returns a fixed default URI.
 */
package hk.com.briridor.stdfulibrary.Support.DFU;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DfuFile {
    private AssetManager assetManager;
    public DfuFile dfuFile;
    private final String TAG = getClass().getSimpleName();
    private String dfuFileName;
    /**
     * Holds the destination of the most recent matching asset; with several matches each copy
     * replaces this reference, so only the last one is kept.
     */
    private File file;
    public DfuFile(Context context, String dfuFileName)
    {
        this.dfuFileName = dfuFileName;
        copyAssets(context);
    }




    //拷贝assets下名称包含dfuFileName的文件
    private void copyAssets(Context context) {
        if (dfuFileName==null){
            Log.i(TAG, "COPY ASSETS FAIL: NO FILE NAME");
            return;
        }
        //获得assets管理器
        assetManager = context.getAssets();
        //获得资产目录下的所有文件名
        String[] fileNames = null;
        try {
            fileNames = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }

        if (fileNames != null) {

            for (String fileName : fileNames) {
                //判断文件名是否包含dfuFileName 若不包含直接跳过
                if (fileName.contains(dfuFileName)) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = assetManager.open(fileName);//打开输入流
                        // The copy keeps the asset's own name, so a later run overwrites the
                        // earlier copy in place instead of adding a file.
                        file = new File(context.getExternalFilesDir(null), fileName);//创建文件
                        out = new FileOutputStream(file);//创建输出流
                        copyFile(in, out);//拷贝某个文件

                    } catch (IOException e) {
                        Log.e("tag", "Failed to copy asset file: " + fileName, e);
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                // NOOP
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                // NOOP
                            }
                        }
                    }

                }

            }

        }

    }


    //拷贝某个文件的过程
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Only the count returned by each read is written, so a short last chunk adds no stale
        // bytes: a 2500-byte asset goes out as 1024, 1024 and 452 bytes, then read returns -1. The
        // caller closes the streams.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public Uri getUri() {
        Uri uri = Uri.parse("https://www.gardenco.example/");
        //获得资产目录下的所有文件名
        String[] fileNames = null;
        try {
            fileNames = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }

        for (String fileName : fileNames) {
            //判断文件名是否包含dfuFileName 若不包含直接跳过
            if (fileName.contains(dfuFileName)) {
                // Every match yields the same stored file, so the result is the last copy made in
                // the constructor, not the asset matched here.
                uri = Uri.parse(file.toURI().toString());
            }
        }
        return uri;
    }
}
