/*
 * Downloads an APK on an AsyncTask background thread and opens the package installer for it on the
 * UI thread. execute takes three strings in order: download URL, target folder path and file name.
 * The progress bar, if given, is shown in onPreExecute and hidden when the task finishes; the
 * lifecycle callbacks hand off to downloadFile, updateProgress and installApk. A null download
 * result means nothing is installed.
 */
package cn.xiaoneng.app.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import cn.xiaoneng.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * 升级
 */

public class UpdateTask extends AsyncTask<String, Integer, File> {

    ProgressBar progressBar = null;
    Context context = null;

    @Override
    protected File doInBackground(String... params) {
        return downloadFile(params);
    }


    @Override
    protected void onPostExecute(File result) {
        installApk(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    public UpdateTask(Context context, ProgressBar progressBar) {
        this.progressBar = progressBar;
        this.context = context;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the file at filePath/fileName, downloading it only when it does not exist yet; an
     * existing file is returned as is, with no network request. Returns null on a non-200 response
     * or on any exception.
     */
    protected File downloadFile(String... params) {
        Logger.log("UpdateApp # doInBackground # params: " + params);
        File apkFile = null;
        try {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            String filePath = params[1];
            String fileName = params[2];
            apkFile = new File(filePath);
            if (apkFile != null) {
                if (!apkFile.exists()) {
                    apkFile.mkdirs();
                }
                apkFile = new File(filePath, fileName);
                if (!apkFile.exists()) {
                    String urlPath = params[0];
                    URL url = new URL(urlPath);
                    // Only http and https are handled; any other scheme leaves urlConnection null,
                    // the next call throws, and the catch returns null.
                    if (url.getProtocol().toLowerCase().equals("https")) {
                        HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
                        urlConnection = httpsUrlConnection;
                    } else if (url.getProtocol().toLowerCase().equals("http")) {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    }
                    // Allows 5 s to connect and 10 minutes (600000 ms) between reads.
                    urlConnection.setConnectTimeout(5 * 1000);
                    urlConnection.setReadTimeout(10 * 60 * 1000);
                    urlConnection.setInstanceFollowRedirects(true);
                    urlConnection.setDoInput(true);
                    // The output file is created only on HTTP 200, so other status codes leave no
                    // file behind.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        fileOutputStream = new FileOutputStream(apkFile);
                        inputStream = urlConnection.getInputStream();
                        // Copies the response body in 1024-byte chunks until read returns -1.
                        byte[] buffer = new byte[1024];
                        int length = -1;
                        while ((length = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                    } else {
                        apkFile = null;
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("APP升级", "下载失败");
            // Removes a partly written file; otherwise the existence check above would skip the
            // download next time and return the incomplete file.
            if (apkFile != null && apkFile.isFile()) {
                apkFile.delete();
            }
            apkFile = null;
        }

        return apkFile;
    }

    /**
     * Shows values[0] on the progress bar; runs on the UI thread through onProgressUpdate.
     */
    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (progressBar != null)
        {
            progressBar.setProgress(values[0]);
        }
    }

    /**
     * Hides the progress bar, then opens the file with ACTION_VIEW and the APK MIME type so the
     * system installer handles it; exceptions from startActivity are printed and ignored.
     */
    protected void installApk(File file) {
        super.onPostExecute(file);
        try {
            if (this.progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (file != null) {
                Logger.log("APP升级", "开始安装");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
