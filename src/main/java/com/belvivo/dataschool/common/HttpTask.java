/*
 * Runs one HTTP request on an AsyncTask worker thread and hands the response text to a Handler.
 * doInBackground picks GET, gzip-compressed POST or plain POST from requestType, and each of these
 * builds its own OkHttpClient. onPostExecute then stores the text in the Message's data under
 * "response" and sends it; the text is null when the request failed with an IOException. For
 * message.what 38, the plain POST replaces the body with a small head-only JSON and adds the
 * server's Date header, in milliseconds, to the same Message. One task carries one Message, so
 * each request needs its own task and its own Message.
 */
package com.belvivo.dataschool.common;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.belvivo.dataschool.util.DsLog;

import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 系统内 http 请求异步任务
 */

public class HttpTask extends AsyncTask<String, Integer, String> {
    // 请求类型: get or post, post 要发的参数在后面第二个参数string[1]
    private int requestType;
    /**
     * Used only as the read timeout of the two POST clients; doHttpGet builds a default client and
     * does not use it.
     */
    private long timeoutSeconds;
    // 传递请求返回信息的处理器
    private Handler handler = null;
    // 携带 http 请求信息的消息对象
    private Message message = null;
    private static final String TAG = HttpTask.class.getSimpleName();
    /**
     * Sent as the Content-Type of both POST kinds, even when the body bytes are gzip-compressed.
     */
    public static final MediaType JSON_TYPE = MediaType
            .parse("application/json; charset=utf-8");

    /**
     * http 任务构造
     * 
     * @param handler 用于更新UI的消息句柄
     * @param message 封装 http 请求信息的消息对象
     * @param requestType 请求类型, get or post
     * @param timeoutSeconds 超时时间(秒)
     */
    public HttpTask(Handler handler, Message message, int requestType, long timeoutSeconds) {
        this.handler = handler;
        this.message = message;
        this.requestType = requestType;
        this.timeoutSeconds = timeoutSeconds;
    }
    
    /**
     * 解压返回的 gzip 流
     * @param response okhttp 的 http 请求返回对象
     * @return 解压后的结果信息
     */
    private String decompressGzip(Response response) {
        // Consumes the body stream, so it can run only once per response; it returns null if
        // reading or inflating fails.
        DsLog.logVerbose(TAG, "decompressGzip()");
        String result = null;
        InputStream is = null;
        BufferedReader bf = null;
        try {
            is = response.body().byteStream();
            is = new GZIPInputStream(is);
            bf = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Lines are appended without their terminators, so a multi-line reply comes back
            // joined on one line.
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException e) {
            // 解压失败时返回 null
        } finally {
            try {
                if (bf != null)
                    bf.close();
                if (is != null)
                    is.close();
            } catch (IOException e) {
                // 关闭失败时忽略
            }
        }
        
        return result;
    }
    
    /**
     * 采用 okhttp 的压缩和解压缩传输方案
     * @param url 请求的url 地址
     * @param param 请求体
     * @return 返回的 http 结果信息
     */
    private String doGzipPost(String url, String param) {
        DsLog.logVerbose(TAG, "doGzipPost(" + message.what + "), " + url + ", " + param);
        String result = null;
     
        // 1 构造 okhttp 客户端
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Only the read timeout is set; the connect and write timeouts keep OkHttp's defaults.
        builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = builder.build();
        
        // 2 构造需要 post 的参数
        RequestBody body = RequestBody.create(JSON_TYPE, gzipCompress(param));
        
        // 3 构造请求信息
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        
        // 4 构造支持 gzip 的请求头
        requestBuilder.addHeader("Accept-Encoding", "gzip"); // 支持解压 gzip
        // The body is compressed by gzipCompress before sending, so the server must accept a gzip
        // request body.
        requestBuilder.addHeader("Content-Encoding", "gzip"); // 请求体为 gzip 压缩
        requestBuilder.addHeader("Accept", "text/plain"); // 接受纯文本响应
        
        // 5 构造请求
        Request request = requestBuilder.build();

        // 6 创建请求并执行, 返回结果
        try {
            Response response = okHttpClient.newCall(request).execute();
            
            // Accept-Encoding was added by hand, so OkHttp does not inflate the reply itself and
            // keeps Content-Encoding. A gzip reply is therefore inflated here, and any other
            // encoding is read as plain text.
            String responseEncoding = response.header("Content-Encoding", "");
            if ("gzip".equals(responseEncoding)){
                result = decompressGzip(response);
            }else {
                // string() reads the whole body and closes it. A non-2xx status still yields its
                // body text, because only IOException is caught.
                result = response.body().string();
            }

            DsLog.logVerbose(TAG, "doGzipPost(" + message.what + "), response = " + result);
        } catch (IOException e) {
            e.printStackTrace();
        }
               
        // Null when the call or the reading failed; onPostExecute passes that null on as the
        // response.
        return result;
    }
    
    /**
     * 普通 post 请求, 返回 gzip 时进行解压
     * @param url 请求的url 地址
     * @param param 请求体
     * @return 返回的 http 结果信息
     */
    private String doHttpPost(String url, String param) {
        DsLog.logVerbose(TAG, "doHttpPost(" + message.what + "), " + url + ", " + param);
        String result = null;
     
        // 1 构造 okhttp 客户端
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = builder.build();
        
        // 2 构造需要 post 的参数
        RequestBody body = RequestBody.create(JSON_TYPE, param);
        
        // 3 构造请求信息
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
     
        // 4 构造请求
        Request request = requestBuilder.build();

        // 5 创建请求并执行, 返回结果
        try {
            Response response = okHttpClient.newCall(request).execute();
            
            String responseEncoding = response.header("Content-Encoding", "");
            if ("gzip".equals(responseEncoding)){
                result = decompressGzip(response);
            }else {
                result = response.body().string();
                
                // 请求 38: 以响应头 Date 作为服务器时间
                if (message.what == 38) {
                    // For request 38 the body is thrown away. This head-only JSON with errorCode 0
                    // is what remains when the Date header is missing or cannot be parsed.
                    result =  "{\"head\":{\"errorCode\":0}}";
                    // 将时间值赋值给 message
                    String dateStr = response.header("Date", "");
                    if (!TextUtils.isEmpty(dateStr)) {
                        DsLog.logInfo(TAG, "Date = " + response.header("Date", ""));
                        // Locale.US is needed because HTTP dates use English day and month names;
                        // the z pattern reads the zone name, such as GMT.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
                        Date date = null;
                        try {
                            date = sdf.parse(dateStr);
                            Bundle bundle = message.getData();
                            if (bundle == null) {
                                bundle = new Bundle();
                                // Milliseconds since the epoch, stored in the same bundle that
                                // onPostExecute later adds the response to, so the handler gets
                                // both values.
                                bundle.putLong("Date", date.getTime()); // 单位: 毫秒
                                message.setData(bundle);
                            } else {
                                bundle.putLong("Date", date.getTime());
                            }
                            
                            // errorCode 10000 with msg success is the code HttpResponse does not
                            // log as an error, so the caller can tell that a readable Date was
                            // found.
                            result = "{\"head\":{\"errorCode\":10000,\"msg\":\"success\"}}";
                            
                            @SuppressLint("SimpleDateFormat") 
                            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String str = localFormat.format(date);
                            DsLog.logInfo(TAG, str);
                        } catch (ParseException e) {
                            DsLog.logError(TAG, e.toString());
                        }
                    }                    
                }
            }

            DsLog.logVerbose(TAG, "doHttpPost(" + message.what + "), response = " + result);
        } catch (IOException e) {
             e.printStackTrace();
        }
               
        return result;
    }
    
    /**
     * 对请求体进行压缩
     * @param inputStr 请求体
     * @return 压缩后内容的 byte 数组
     *
     */
    private byte[] gzipCompress(String inputStr) {
        byte[] result = null;
        
        ByteArrayOutputStream outStr = null;
        GZIPOutputStream gzout = null;
        try {
            outStr = new ByteArrayOutputStream();
            // Encodes the text first, then copies it through the gzip stream below.
            outStr.write(inputStr.getBytes(Charset.defaultCharset()));
            
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            gzout = new GZIPOutputStream(gzipped);
            outStr.writeTo(gzout);
            
            // finish writes the remaining compressed data and the gzip trailer; reading gzipped
            // before this would give an incomplete stream.
            gzout.finish();

            result = gzipped.toByteArray();
        } catch (IOException e) {
            DsLog.logError(TAG, e.toString());
            e.printStackTrace();
        }
        
        // Null when compression failed.
        return result;
    }
 
    /**
     * 执行 http get 请求
     * @param param 请求的 url 地址信息
     * @return 返回的 http 结果信息
     */
    private String doHttpGet(String param){
        DsLog.logInfo(TAG, "doHttpGet(" + message.what + "), " + param);
        String result = null;
        
        // 1 构造 okhttp 客户端
        OkHttpClient client = new OkHttpClient();
        
        // 2 构造 get 请求信息
        Request.Builder builder = new Request.Builder();
        // param is used as the whole URL, and no body is sent.
        builder.url(param);
        
        // 3 构造并执行请求, 返回结果
        okhttp3.Call call = client.newCall(builder.build());

        try {
            // Reads the body text whatever the status code is; only IOException is caught, so the
            // result stays null on a network failure.
            result = call.execute().body().string();
                        
            DsLog.logVerbose(TAG, "doHttpGet(" + message.what + "), response = " + result);
        } catch (IOException e) {
            e.printStackTrace();
        }
               
        return result;
    }
    
    @Override
    protected String doInBackground(String... params) {
        // AsyncTask runs doInBackground at background priority; this raises the worker thread to
        // the default priority for the request.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        // 2: get, 0: gzip post, 其它: post
        if (requestType == 2) {
            // params[0] is always the URL; the two POST branches also need params[1] as the body
            // text.
            return doHttpGet(params[0]);
        }else if(requestType == 0){
            return doGzipPost(params[0], params[1]);
        }else {
            return doHttpPost(params[0], params[1]);
        }
    }

    /**
     * 使用 handler 来处理返回信息
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (handler != null) {
            // 将 result串放到message中，然后通知handler信息已经收到
            Bundle bundle = message.getData();
            if (bundle == null) {
                bundle = new Bundle();
                // onPostExecute runs on the main thread after doInBackground returns, and a null
                // result is stored as a null string.
                bundle.putString("response", result);
                message.setData(bundle);
            } else {
                bundle.putString("response", result);
            }

            // A Message can be queued only once, so each task needs a Message of its own.
            handler.sendMessage(message);
        } else {
            // Without a handler the result is dropped and only logged.
            DsLog.logTrace(TAG, "mHandler == null, what = " + message.what);
        }
    }

}
