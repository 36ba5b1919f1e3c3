/*
 * Fetches, verifies and loads a native library on a background HandlerThread, reporting every
 * outcome through the listener's initCallBack: 0 on success, 10005 with an "errCode" text
 * otherwise. The public checkLib sets up state and the worker, then builds form parameters with a
 * DES-encrypted body and posts a check message. The worker POSTs them, reads the returned md5, and
 * either loads the cached libmci.so at once or posts a download of the zip, which is md5-checked,
 * extracted and loaded. A failed 64-bit load deletes both files and restarts the check for the
 * 32-bit library. The static isLoadSoSuccesses makes later calls report success without any
 * network work.
 */
package com.nortetec.play.so;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.nortetec.play.PlayInitListener;
import com.nortetec.play.log.MCILog;
import com.nortetec.play.util.EncryDES;

import elvetia.gamebox.StreamCloser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class HandlerNetworkRequest {
    /**
     * Pause in milliseconds before the 32-bit retry that follows a failed 64-bit load.
     */
    private static final long LOAD_SO_SLEEP_TIME = 200;
    private static final String SDK_VERSION = "3.0.8";
    private static final String CHECK_LIB_URL_PATH = "/command/control/checkControlSo.html";
    /* 客户在平台注册的 AppKey */
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String NONCE = "123";
    /* 鉴权接口版本号 */
    private static final String AUTH_VER = "2";
    /* 客户 AppKey 所对应的 Secret */
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    /* 32位lib库标识 */
    private static final String ORIGIN_TYPE32 = "132";
    /* 64位lib库标识 */
    private static final String ORIGIN_TYPE64 = "164";

    /**
     * SharedPreferences file that keeps the md5 of the last accepted zip under the libMD5 key.
     */
    private static final String RED_FINGER_SP_NAME = "com.nortetec.play.so.HandlerNetworkRequest.params";
    private static final String RED_FINGER_SP_LIB_MD5 = "libMD5";
    /**
     * Name passed to Context.getDir; the zip and the extracted so both live in that private
     * directory.
     */
    private static final String RED_FINGER_LIB_PATH = "mciSdk";
    private static final String RED_FINGER_LIB_ZIP = "libmci.zip";
    private static final String RED_FINGER_LIB_SO = "libmci.so";

    /**
     * Number of POST attempts made by the check before it reports failure.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Connect and read timeout in milliseconds, 20 seconds.
     */
    private static final int TIME_OUT = 20 * 1000;
    private static final int BUFFER_SIZE = 20 * 1024;

    private static final int CODE_DOWNLOAD_ERROR = 0;

    private File mLibSoFile;
    private File mLibZipFile;
    private Context mContext;
    private PlayInitListener mListener;
    /**
     * Static, so it holds across instances for the whole process; once true, the public checkLib
     * returns at once.
     */
    private static boolean isLoadSoSuccesses = false;

    private static final int HANDLER_CHECK_LIB = 1;
    private static final int HANDLER_DOWNLOAD_LIB = 2;
    private Handler mHandlerDownload;
    private HandlerThread mHandlerThread;
    private String mHostUrl;
    /**
     * Form-encoded request body, built by checkLib(boolean) and read on the worker thread.
     */
    private String mArgs;
    private String mDlUrl;
    /* 库检查返回的压缩包 md5 */
    private String mDlMd5;
    /**
     * Boxed value that startInit unboxes; the public checkLib sets it before any message that can
     * reach startInit is posted.
     */
    private Boolean mUsing64BitLib;

    /**
     * Joins all lines with their line breaks removed. Returns null for a null stream, and whatever
     * text was read so far if reading fails.
     */
    private static String stream2String(InputStream in) {
        if (null == in) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder result = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Joins entries in TreeMap key order, so {b=2, a=1} gives "a=1&b=2"; keys and values are
     * appended as they are, without URL encoding.
     */
    private String map2String(TreeMap<String, String> treeMap) {
        if (treeMap == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> entrys = treeMap.entrySet();
        for (Iterator<Map.Entry<String, String>> it = entrys.iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            sb.append(entry.getKey()).append("=").append(entry.getValue());
            if (it.hasNext()) {
                sb.append("&");
            }
        }
        return sb.toString();
    }

    /**
     * Runs on the worker thread, reached from handlerCheckLibResult on a cache hit or from
     * handlerDownload after extraction. On failure both files are deleted, so the next attempt has
     * to download again.
     */
    private void startInit() {
        MCILog.d(MCILog.LOG_LOAD_SO, "加载so");
        try {
            System.load(mLibSoFile.getAbsolutePath());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            mLibSoFile.delete();
            mLibZipFile.delete();
            String errInfo;
            MCILog.d(MCILog.LOG_LOAD_SO, "mUsing64BitLib :" + mUsing64BitLib);
            // After a 64-bit failure the flag switches to false and a new check is posted for the
            // 32-bit library. A second failure therefore skips this branch and reports error -11.
            if (mUsing64BitLib) {
                try {
                    Thread.sleep(LOAD_SO_SLEEP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mUsing64BitLib = false;
                MCILog.d(MCILog.LOG_LOAD_SO, "reload 32bit so");
                checkLib(mUsing64BitLib);
                return;
            }
            errInfo = "errCode：-11, info: " + throwable.getMessage();
            // 记住最后一次更新失败
            SharedPreferences sph = mContext.getSharedPreferences(RED_FINGER_SP_NAME,
                    Context.MODE_PRIVATE);
            // Overwrites the cached md5, so unless the server returns this exact text, the next
            // check sees a mismatch and downloads again.
            sph.edit().putString(RED_FINGER_SP_LIB_MD5, "error md5").apply();
            if (mListener != null) {
                mListener.initCallBack(10005, errInfo);
            }
            return;
        }
        MCILog.d(MCILog.LOG_LOAD_SO, "init play start");
        // Set only after System.load succeeds.
        isLoadSoSuccesses = true;
        if (mListener != null) {
            mListener.initCallBack(0, "加载so动态库成功！");
        }
    }

    /**
     * Downloads the zip into mLibZipFile, deleting any older copy and creating parent directories
     * first. A non-200 response gives -6, a bad URL -7 and an IO failure -8.
     */
    private void startDownLoad(String downUrl) {
        HttpURLConnection connection = null;
        FileOutputStream out = null;
        InputStream in = null;
        String errInfo = null;
        try {
            URL url = new URL(downUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            int responseCode = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != responseCode) {
                errInfo = "errCode：-6, info: download error, " +
                        "responseCode: " + responseCode;
            } else {
                if (mLibZipFile.exists()) {
                    mLibZipFile.delete();
                }
                File parentFile = mLibZipFile.getParentFile();
                if ((parentFile != null) && (!parentFile.exists())) {
                    parentFile.mkdirs();
                }
                out = new FileOutputStream(mLibZipFile);
                in = connection.getInputStream();
                byte[] bytes = new byte[BUFFER_SIZE];
                int i;
                while ((i = in.read(bytes, 0, BUFFER_SIZE)) != -1) {
                    out.write(bytes, 0, i);
                }
                // Success hands off to verification and returns, skipping the error callback at
                // the end; the finally block still closes both streams.
                handlerDownload();
                return;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            errInfo = "errCode：-7, info: " + e.getMessage();
        } catch (IOException e) {
            e.printStackTrace();
            errInfo = "errCode：-8, info: " + e.getMessage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only on failure paths, and each of them sets errInfo.
        if (mListener != null) {
            mListener.initCallBack(10005, errInfo);
        }
    }

    /**
     * Extracts only the first file entry whose name contains "libmci" and always writes it as
     * libmci.so in targetDir, so an entry "arm64/libmci.so" becomes targetDir/libmci.so. Returns
     * true after that one entry, and false if no entry matches or any step fails.
     */
    private Boolean upZipFile(File zipFile, String targetDir) {
        int BUFFER = 1024;
        String strEntry;
        ZipFile zip = null;
        MCILog.d(MCILog.LOG_LOAD_SO, "zip文件目录:" + zipFile.getAbsolutePath());
        MCILog.d(MCILog.LOG_LOAD_SO, "解压目录:" + targetDir);
        try {
            zip = new ZipFile(zipFile);
        } catch (IOException e) {
            e.printStackTrace();
            MCILog.d(MCILog.LOG_LOAD_SO, "upZipFile.ZipFile:" + e.getMessage());
            return false;
        }
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory()) {

            } else {
                byte data[] = new byte[BUFFER];
                strEntry = entry.getName();
                // Directory entries and files without that text in their names are skipped.
                if (strEntry.contains("libmci")) {
                    /* 替换最新的文件 */
                    File entryFile = new File(targetDir, RED_FINGER_LIB_SO);
                    if (entryFile.exists()) {
                        if (!entryFile.delete()) {
                            MCILog.d(MCILog.LOG_LOAD_SO, "delete file fail:"
                                    + entryFile.getAbsolutePath());
                        }
                    }
                    try {
                        entryFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    BufferedInputStream is;
                    try {
                        is = new BufferedInputStream(zip.getInputStream(entry));
                    } catch (IOException e) {
                        MCILog.d(MCILog.LOG_LOAD_SO,
                                "upZipFile.BufferedInputStream:" + e.getMessage());
                        StreamCloser.closeQuietly(zip);
                        return false;
                    }
                    FileOutputStream fos;
                    BufferedOutputStream outStream;
                    try {
                        fos = new FileOutputStream(entryFile);
                        outStream = new BufferedOutputStream(fos);
                    } catch (FileNotFoundException e) {
                        MCILog.d(MCILog.LOG_LOAD_SO,
                                "upZipFile.BufferedOutputStream:" + e.getMessage());
                        StreamCloser.closeQuietly(zip);
                        return false;
                    }
                    int count;
                    boolean isSuccess = true;
                    try {
                        while ((count = is.read(data, 0, BUFFER)) != -1) {
                            outStream.write(data, 0, count);
                        }
                    } catch (IOException e) {
                        MCILog.d(MCILog.LOG_LOAD_SO, "upZipFile.write:" + e.getMessage());
                        isSuccess = false;
                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            outStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Closing the archive here means the loop never goes past the first match.
                    StreamCloser.closeQuietly(zip);
                    if (!isSuccess) {
                        return false;
                    }
                    MCILog.d(MCILog.LOG_LOAD_SO, "zip2:" + entryFile.exists() + "   fff:" + entryFile.isFile() + "~~~" + entryFile.getAbsolutePath());
                    return true;
                }
            }
        }
        try {
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when no file entry matched.
        return false;
    }

    /**
     * Compares the downloaded zip's md5 with mDlMd5 from the check response. A mismatch reports
     * -13 and stops before anything is cached or extracted. A match records the md5, then extracts
     * and loads the library.
     */
    private void handlerDownload() {
        String md5 = EncryDES.getMd5(mLibZipFile, "MD5");
        if (!TextUtils.equals(md5, mDlMd5)) {
            /* 压缩包与库检查给出的 md5 不符 */
            if (mListener != null) {
                mListener.initCallBack(10005, "errCode：-13, info: md5 mismatch " + md5);
            }
            return;
        }
        SharedPreferences sph = mContext.getSharedPreferences(RED_FINGER_SP_NAME,
                Context.MODE_PRIVATE);
        // Recorded before extraction and loading are attempted, so a later check returning the
        // same md5 can skip the download as long as libmci.so exists.
        sph.edit().putString(RED_FINGER_SP_LIB_MD5, md5).apply();
        if (upZipFile(mLibZipFile, mLibSoFile.getParent())) {
            startInit();
        } else {
            /* 解压失败 */
            String errInfo = "errCode：-9, info: 解压更新包失败!";
            if (mListener != null) {
                mListener.initCallBack(10005, errInfo);
            }
        }
    }

    /**
     * Returns null when zipAddress is absent or cannot be read; the download handler then reports
     * -10.
     */
    private String getZipUrl(JSONObject object) {
        String zipUrl = null;
        if (object.has("zipAddress")) {
            try {
                zipUrl = object.getString("zipAddress");
            } catch (JSONException e) {
                e.printStackTrace();
                MCILog.d(MCILog.LOG_LOAD_SO, "getZipUrl parse url failed!");
            }
        }
        return zipUrl;
    }

    /**
     * Expects JSON with resultCode 0, the zip md5 in resultInfo and the zip URL in zipAddress. A
     * missing or non-zero resultCode reports -12 with the raw body, and malformed JSON reports -5.
     */
    private void handlerCheckLibResult(String contents) {
        final String RESULT_INFO = "resultInfo";
        final String RESULT_CODE = "resultCode";

        MCILog.d(MCILog.LOG_LOAD_SO, "handercheckLibResult contents: " + contents);
        int resultCode;
        try {
            JSONObject object = new JSONObject(contents);
            /* 解析返回参数 */
            if (object.has(RESULT_CODE)) {
                resultCode = object.getInt(RESULT_CODE);
                if (resultCode == 0) {
                    String md5 = object.getString(RESULT_INFO);
                    SharedPreferences sph = mContext.getSharedPreferences(RED_FINGER_SP_NAME,
                            Context.MODE_PRIVATE);
                    String libmd5 = sph.getString(RED_FINGER_SP_LIB_MD5, "");
                    MCILog.d(MCILog.LOG_LOAD_SO,
                            "handlerCheckLibResult md5:" + md5 + ", libMd5: " + libmd5);
                    // For example, a stored "abc" equal to a returned "abc", with libmci.so
                    // present as a file, loads straight away on this worker thread with no
                    // download.
                    if (libmd5.equals(md5) && mLibSoFile.exists() && mLibSoFile.isFile()) {
                        startInit();
                        return;
                    }
                    // Both fields must be set before the message is posted, because the handler
                    // and handlerDownload read them.
                    mDlUrl = getZipUrl(object);
                    mDlMd5 = md5;
                    mHandlerDownload.sendEmptyMessage(HANDLER_DOWNLOAD_LIB);
                    return;
                }
            }
            String errInfo = "errCode：-12, info: " + contents;
            if (mListener != null) {
                mListener.initCallBack(10005, errInfo);
            }
        } catch (JSONException e) {
            String errInfo = "errCode：-5, info: " + e.getMessage();
            e.printStackTrace();
            if (mListener != null) {
                mListener.initCallBack(10005, errInfo);
            }
            return;
        }
    }

    /**
     * Runs on the worker thread and makes up to RETRY_COUNT attempts with no delay between them,
     * returning on the first 200. Codes of 400 or more are read from the error stream, so the
     * server's text appears in errInfo. After three failures only the last errInfo is reported.
     */
    private void checkLib(String hostUrl, String args) {
        String errInfo = null;
        int retryCount = RETRY_COUNT;
        while (retryCount > 0) {
            MCILog.d(MCILog.LOG_LOAD_SO, "httpRequest hostUrl: " + hostUrl);
            try {
                URL url = new URL(hostUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(TIME_OUT);
                connection.setReadTimeout(TIME_OUT);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(args.getBytes("UTF-8"));
                out.flush();
                out.close();
                int resCode = connection.getResponseCode();
                // Chooses getErrorStream for 400 and above, so error responses are read from the
                // error stream rather than the input stream.
                String contents = stream2String(resCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream());
                if (HttpURLConnection.HTTP_OK == resCode) {
                    handlerCheckLibResult(contents);
                    return;
                }
                errInfo = "errCode：" + resCode + ", info: " + contents;
            } catch (Exception e) {
                e.printStackTrace();
                errInfo = "errCode：-4, info: " + e.getMessage();
            }
            retryCount--;
        }
        if (mListener != null) {
            mListener.initCallBack(10005, errInfo);
        }
    }

    /**
     * Builds the signed form parameters for the chosen library width, stores them in mArgs and
     * posts the check. JSON errors report -1 and encryption errors -2. It runs on the caller's
     * thread for the first call and on the worker for the 32-bit retry from startInit.
     */
    private void checkLib(boolean using64BitLib) {
        // A TreeMap keeps keys sorted, so the body always lists appkey, auth_ver, bodyParams,
        // nonce and s in that order.
        TreeMap<String, String> paramsMap = new TreeMap<>();
        paramsMap.put("appkey", APP_KEY);
        paramsMap.put("nonce", NONCE);
        paramsMap.put("auth_ver", AUTH_VER);
        paramsMap.put("s", APP_SECRET);
        JSONObject object = new JSONObject();
        try {
            if (using64BitLib) {
                object.put("originType", ORIGIN_TYPE64);
            } else {
                object.put("originType", ORIGIN_TYPE32);
            }
            object.put("sdkVersion", SDK_VERSION);
        } catch (JSONException e) {
            e.printStackTrace();
            String errInfo = "errCode：-1, info: " + e.getMessage();
            if (mListener != null) {
                mListener.initCallBack(10005, errInfo);
            }
            return;
        }
        try {
            EncryDES des = new EncryDES();
            String bodyParams = des.encrypt(object.toString());
            paramsMap.put("bodyParams", bodyParams);
        } catch (Exception e) {
            e.printStackTrace();
            String errInfo = "errCode：-2, info: " + e.getMessage();
            if (mListener != null) {
                mListener.initCallBack(10005, errInfo);
            }
            return;
        }
        // mArgs must be set before the message is posted, because the worker reads it when
        // handling HANDLER_CHECK_LIB.
        mArgs = map2String(paramsMap);
        mHandlerDownload.sendEmptyMessage(HANDLER_CHECK_LIB);
    }

    /**
     * Entry point. It reports success at once if a library is already loaded, and -3 if hostUrl is
     * empty. Otherwise it tears down any earlier worker, stores the new state, starts a fresh
     * HandlerThread and begins the check.
     */
    public void checkLib(String hostUrl, String dc, String sc, boolean using64BitLib,
                         Context context, PlayInitListener listener) {

        if (isLoadSoSuccesses) {
            MCILog.d(MCILog.LOG_LOAD_SO, "checkLib so is loaded");
            if (listener != null) {
                String errInfo = "Already initialized!";
                listener.initCallBack(0, errInfo);
            }
            return;
        }
        if (TextUtils.isEmpty(hostUrl)) {
            String errInfo = "errCode：-3, info: hostUrl is null";
            if (listener != null) {
                listener.initCallBack(10005, errInfo);
            }
            return;
        }

        release();
        mContext = context;
        mUsing64BitLib = using64BitLib;
        // For example, hostUrl "H", dc "D" and sc "S" give
        // "H/command/control/checkControlSo.html?dc=D&sc=S"; dc and sc are not encoded.
        mHostUrl = hostUrl + CHECK_LIB_URL_PATH + "?dc=" + dc + "&sc=" + sc;
        mListener = listener;
        File dir = mContext.getDir(RED_FINGER_LIB_PATH, Context.MODE_PRIVATE);
        File file = dir.getAbsoluteFile();
        mLibZipFile = new File(file, RED_FINGER_LIB_ZIP);
        mLibSoFile = new File(file, RED_FINGER_LIB_SO);

        mHandlerThread = new HandlerThread("load so thread");
        mHandlerThread.start();
        // Bound to the worker's looper, so the check, the download, extraction and loading all run
        // one after another off the caller's thread.
        mHandlerDownload = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLER_CHECK_LIB:
                        checkLib(mHostUrl, mArgs);
                        break;
                    case HANDLER_DOWNLOAD_LIB:
                        // Empty when the check response had no readable zipAddress.
                        if (!TextUtils.isEmpty(mDlUrl)) {
                            startDownLoad(mDlUrl);
                        } else {
                            String errInfo = "errCode：-10, info: mDlUrl is null";
                            if (mListener != null) {
                                mListener.initCallBack(10005, errInfo);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        checkLib(mUsing64BitLib);
    }

    /**
     * Drops pending messages, quits the worker looper and clears the listener, so guarded
     * callbacks stop. The context, file paths and the static load flag are left as they are.
     */
    public void release() {
        if (mHandlerDownload != null) {
            mHandlerDownload.removeCallbacksAndMessages(null);
            mHandlerDownload = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mListener = null;
    }
}
