/*
 * Downloads a URL into a local file on OkHttp's background dispatcher and reports progress,
 * success or failure through a DownloadListener2. One OkHttpClient is held by the lazily created
 * instance that getInstance returns. download only enqueues the call and returns at once. The
 * Callback then creates the target directory, takes the file name from the argument or from the
 * URL's last path segment, and copies the body in 2 KB chunks.
 */
package com.belvivo.dataschool.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileDownloader {

    /**
     * OkHttp invokes these callbacks on its own background thread, not the caller's, so a listener
     * must post any UI work back itself.
     */
    public interface DownloadListener2 {
        void onSuccess();

        void onProgress(int progress);

        void onError(Exception e);
    }

    private final OkHttpClient httpClient;

    private static FileDownloader instance;

    private FileDownloader() {
        httpClient = new OkHttpClient();
    }

    public static FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    /**
     * 下载文件
     *
     * @param url      文件地址
     * @param savePath 保存路径
     * @param name     文件名称
     **/
    public void download(String url, final String savePath, final String name, final
    DownloadListener2
            DownloadListener2) {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection-level failures such as no network arrive here; an HTTP error status
                // goes through onResponse instead.
                DownloadListener2.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2 * 1024];
                long current = 0;
                FileOutputStream fos = null;
                try {
                    // A non-2xx status becomes an IOException so that it reaches onError through
                    // the catch below, before any file is created.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected response code " + response.code());
                    }
                    String dir = ensureDirectory(savePath);
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    File file;
                    if (!TextUtils.isEmpty(name)) {
                        file = new File(dir, name);
                    } else {
                        file = new File(dir, fileNameFromUrl(url));
                    }
                    fos = new FileOutputStream(file);
                    while (true) {
                        int len = is.read(buf);
                        if (len == -1) {
                            break;
                        }
                        fos.write(buf, 0, len);
                        current += len;
                        // Percent is cumulative bytes over the Content-Length, truncated: 1024 of
                        // 4096 bytes gives 25. onProgress fires after every chunk, so the same
                        // value can repeat many times.
                        float percent = current * 1.0f / total * 100;
                        int roundPercent = (int) percent;
                        DownloadListener2.onProgress(roundPercent);
                    }
                    fos.flush();
                    // onSuccess is called only after the whole body is written and flushed; both
                    // streams are closed afterwards in finally.
                    DownloadListener2.onSuccess();
                } catch (Exception e) {
                    DownloadListener2.onError(e);
                } finally {
                    try {
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    //==============private

    @NonNull
    private String fileNameFromUrl(String url) {
        // Takes the text after the last slash, e.g. "docs/a/report.pdf" gives "report.pdf". With
        // no slash, lastIndexOf is -1 and the whole string is used.
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * 判断文件存在与否，不存在则立即创建
     */
    private String ensureDirectory(String path) throws IOException {
        // mkdirs returns false when the directory already exists, and createNewFile then leaves an
        // existing path as it is. Either way the absolute path is returned as the parent for the
        // download.
        File file = new File(path);
        if (!file.mkdirs()) {
            file.createNewFile();
        }
        return file.getAbsolutePath();
    }
}
