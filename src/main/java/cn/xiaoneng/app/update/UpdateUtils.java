/*
 * Decides whether a server-reported Android version is newer than the installed one, starts the
 * APK download through UpdateTask, and splits a JSON update description into a title and body
 * text.
 */
package cn.xiaoneng.app.update;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import cn.xiaoneng.app.XNApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 更新
 */
public class UpdateUtils
{
    /**
     * 是否有新版本
     */
    public static boolean isNewerVersion(Map<String, String> versionInfo) {
        // Compares dot-separated parts as numbers over the shorter length, and the first part that
        // differs decides: new "1.10" against installed "1.9" gives true, since 10 > 9. If all
        // shared parts match, the longer new version wins: "1.2.1" against "1.2" is true, "1.2"
        // against "1.2.0" is false.
        if (versionInfo == null)
            return false;

        String curVersion = XNApplication.versionName;

        String newVersion = versionInfo.get("androidversion");
        if (newVersion == null || newVersion.trim().length() == 0)
            return false;

        if (newVersion.equals(curVersion))
            return false;

        String[] newVersionParts = newVersion.split("\\.");
        String[] curVersionParts = curVersion.split("\\.");
        int offset = 0;
        int minlength = 0;
        int newVersionPart = 0;
        int curVersionPart = 0;
        if (newVersionParts.length < curVersionParts.length)
            minlength = newVersionParts.length;
        else
            minlength = curVersionParts.length;

        while (offset < minlength)
        {
            try
            {
                newVersionPart = Integer.parseInt(newVersionParts[offset]);
                curVersionPart = Integer.parseInt(curVersionParts[offset]);
            }
            catch (Exception e)
            {
                // A non-numeric part in either version makes the result false.
                e.printStackTrace();
                return false;
            }

            if (newVersionPart > curVersionPart)
                return true;
            if (newVersionPart < curVersionPart)
                return false;

            offset++;
        }

        return (newVersionParts.length > curVersionParts.length);
    }

    public static void startUpdate(Context context, String url, String folderName, String fileName, ProgressBar progressBar) {
        // The argument order matches params[0..2] in UpdateTask.downloadFile: URL, folder, file
        // name.
        new UpdateTask(context, progressBar).execute(url, folderName, fileName);
    }


    // 获得升级说明
    public static String[] parseUpdateDesc(String updateDesc) {
        // Returns null for null, blank, unparsable or empty-array input. Otherwise ret[0] holds
        // element 0 only when there are at least two elements, and ret[1] joins the remaining
        // elements, each followed by a newline. For example, ["T","a","b"] gives {"T", "a\nb\n"},
        // while ["T"] gives {null, ""}.
        String[] ret = null;
        Log.i("updatetest", "XNData # getUpdateDesc # updateDesc: " + updateDesc);
        if (updateDesc != null && !updateDesc.trim().isEmpty()) {
            ret = new String[2];
            try {
                JSONArray jsonArray = new JSONArray(updateDesc);
                if (jsonArray != null && jsonArray.length() > 0) {

                    if (jsonArray.length() > 1) {
                        ret[0] = jsonArray.optString(0, "");
                    }
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i < jsonArray.length(); i++) {
                        sb.append(jsonArray.optString(i, "") + "\n");
                    }
                    ret[1] = sb.toString();
                } else {
                    ret = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ret = null;
            }

        }
        return ret;
    }
}
