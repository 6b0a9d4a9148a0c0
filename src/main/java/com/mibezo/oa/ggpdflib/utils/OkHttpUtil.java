/*
 * Keeps one shared OkHttpClient with 50-second timeouts and sends form POSTs and GETs that carry
 * the user's id and key. initOkHttpClient builds the client once but overwrites the static encode
 * flag on every call, so the most recent call decides the mode for all later requests. It must run
 * before post or get, which use the client it creates. encodePostData either appends uid and ukey
 * in plain text or adds a time-based token, encrypts the whole string with AesTool and URL-encodes
 * it.
 */
package com.mibezo.oa.ggpdflib.utils;

import android.util.Log;

import com.mibezo.oa.dataaec.util.AesTool;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpUtil {



    private static OkHttpUtil instance;
    private static OkHttpClient client;
    public static final int CONNECT_TIMEOUT = 50;//设置连接超时时间
    public static final int READ_TIMEOUT = 50;//设置读取超时时间
    public static final int WRITE_TIMEOUT = 50;//设置写入超时时间
    public static final MediaType CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    /**
     * Static and shared, so read by post, get and encodePostData for every caller.
     */
    private static Boolean isEncoding;

    public static OkHttpUtil initOkHttpClient(boolean encodeFlag) {
        isEncoding = encodeFlag;
        // Later calls only change the flag; the client and its timeouts are fixed at the first
        // call.
        if (instance == null) {
            synchronized (OkHttpUtil.class) {
                if (instance == null) {
                    instance = new OkHttpUtil();
                    client = new OkHttpClient.Builder()
                            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * post 请求
     */
    public void post(String url, String userId, String userKey, String data, Callback callBack) {
        String query = encodePostData(userId, userKey, data);
        if (isEncoding) {
            // Encoded body becomes "data=<encrypted, URL-encoded text>&_encodeFlag=true"; in plain
            // mode it stays "postData=...&uid=...&ukey=...".
            query = "data=" + query + "&_encodeFlag=true";
        }
        RequestBody requestBody = RequestBody.create(CONTENT_TYPE, query);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // Asynchronous: the callback runs on an OkHttp thread, not the caller's.
        client.newCall(request).enqueue(callBack);
    }

    /**
     * 对请求加密
     */
    private String encodePostData(String userId, String userKey, String data) {
        String result;

        Log.d("OkHttpUtil", ""+isEncoding);

        if (!isEncoding) {
            if (data == null || "".equals(data)) {
                // With no data, the query starts directly with uid so there is no leading "&".
                result = "uid=" + userId + "&ukey=" + userKey;
            } else {
                result = data + "&uid=" + userId + "&ukey=" + userKey;
            }
        } else {
            // Integer division yields the token parts, e.g. curTime 1000 gives t1 "333" and t2
            // "200"; ts sends the same millisecond value alongside the token.
            long curTime = new Date().getTime();

            String t1 = curTime / 3 + "";
            String t2 = curTime / 5 + "";
            String decodedKey = AesTool.decode(userKey);
            String token = AesTool.md5(AesTool.encode(userId + decodedKey + t1 + t2, decodedKey));

            if (data == null || "".equals(data)) {
                data = "uid=" + userId + "&ukey=" + userKey + "&token=" + token + "&ts=" + curTime;
            } else {
                data = data + "&uid=" + userId + "&ukey=" + userKey + "&token=" + token + "&ts=" + curTime;
            }

            // The complete string, including uid, ukey and token, is encrypted with AesTool's
            // one-argument form.
            data = AesTool.encode(data);

            try {
                // URL-encoded so the ciphertext can sit as a single form or query value.
                result = URLEncoder.encode(data, "utf8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    /**
     * get 请求
     */
    public void get(String url, String userId, String userKey, Callback callBack) {
        String data = "";
        if (url.indexOf("?") != -1) {
            String[] parts = url.split("\\?", -1);
            url = parts[0];
            data = parts[1];
        }
        String query = encodePostData(userId, userKey, data);
        if (isEncoding) {
            url += "?data=" + query + "&_encodeFlag=true";
        } else {
            url += "?" + query;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(callBack);
    }
}
