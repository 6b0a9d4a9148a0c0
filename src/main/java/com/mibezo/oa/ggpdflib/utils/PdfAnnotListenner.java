/*
 * Keeps a WebSocket open to sync annotations and page position between viewers of a PDF.
 * startRunning stores the preview and AnnotUtil and opens the socket, and onOpen keeps the socket
 * that sendMessage writes to, so messages sent before that are dropped. Each incoming text is
 * parsed as MessageInfo JSON and dispatched by its type either to AnnotUtil or to a broadcast on
 * the preview. Failures and closes both go through closeSocket. The second sendMessage wraps a
 * server reply as a FileAnnotInfoId message.
 */
package com.mibezo.oa.ggpdflib.utils;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.mibezo.oa.ggpdflib.FileAnnotInfo;
import com.mibezo.oa.ggpdflib.MessageInfo;
import com.mibezo.oa.ggpdflib.PdfPreviewContent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class PdfAnnotListenner extends WebSocketListener {

    private AnnotUtil annotUtil;

    private WebSocket socketClient;

    private PdfPreviewContent previewContent;

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        Log.d("PdfPreviewContent", "onOpen");
        // Until this runs, socketClient is null and both sendMessage variants do nothing.
        this.socketClient = webSocket;
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        Log.e("PdfPreviewContent", "同步出现了错误:" + t.getMessage());

        // The stored socket reference is kept, not cleared, after closing.
        closeSocket();

    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Log.d("PdfPreviewContent", "onMessage:" + text);

        // Text must be a MessageInfo JSON object; for annotation types messageData holds a nested
        // FileAnnotInfo JSON string.
        MessageInfo messageInfo = JSON.parseObject(text, MessageInfo.class);

        if (messageInfo != null) {
            if ("FileAnnotInfoData".equals(messageInfo.getMessageType())) {

                FileAnnotInfo fileAnnotInfo = JSON.parseObject(messageInfo.getMessageData(), FileAnnotInfo.class);

                // The page and delete branches call annotUtil without this check, so startRunning
                // must have received a non-null AnnotUtil.
                if (annotUtil != null) {
                    annotUtil.addAnnotationAndFresh(fileAnnotInfo);
                }

            } else if ("FilePageChange".equals(messageInfo.getMessageType()) || "GetPageNo".equals(messageInfo.getMessageType())) {

                if(messageInfo.getMessageData() != null){
                    // messageData is a one-based page number, e.g. "3" calls jumpToPage(2);
                    // non-numeric text throws NumberFormatException.
                    annotUtil.jumpToPage(Integer.valueOf(messageInfo.getMessageData()) - 1);
                }
            } else if ("FileAnnotInfoDelete".equals(messageInfo.getMessageType())) {
                Log.d("PdfPreviewContent", "---------delete---------");

                // Here messageData is the annotation id itself, not JSON.
                annotUtil.deleteAnnotation(messageInfo.getMessageData());


            } else if ("FileAnnotInfoUpdate".equals(messageInfo.getMessageType())) {
                Log.d("PdfPreviewContent", "---------update---------");

                FileAnnotInfo fileAnnotInfo = JSON.parseObject(messageInfo.getMessageData(), FileAnnotInfo.class);

                if (annotUtil != null) {
                    annotUtil.updateAnnotation(fileAnnotInfo);
                }

            } else if ("RepeatConnection".equals(messageInfo.getMessageType()) || "GetPageNo".equals(messageInfo.getMessageType())) {

                // The preview is told the close is due to a repeated connection before the socket
                // is closed with normal code 1000 and the message data as reason.
                Intent intent = new Intent();
                intent.setAction("BC_WS_OnClose");
                intent.putExtra("WebSocketIntent", "RepeatConnection");
                previewContent.broadcastIntent(intent);

                webSocket.close(1000, messageInfo.getMessageData());

            } else if ("FinishConnection".equals(messageInfo.getMessageType())) {
                // Only broadcasts the end of the meeting; the socket stays open.
                Log.d("PdfPreviewContent", "---------finish---------");

                Intent intent = new Intent();
                intent.setAction("BC_finishMeeting");
                previewContent.broadcastIntent(intent);

            }

        }

    }


    /*
     onClosed
     表示WebSocket已经关闭。

     参数
     webSocket - WebSocket接口，通过它来回应WebSocket的操作。
     code - 设置一个数字表示关闭的原因。
     reason - 一个人类可读的字符串，其中解释了要关闭连接的原因。
     * */
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.d("PdfPreviewContent", "onClosed:");
        // Called again after the close has completed, on the same stored socket.
        closeSocket();
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        super.onClosing(webSocket, code, reason);
    }


    /**
     * 开始执行
     */
    public void startRunning(PdfPreviewContent previewContent, String webSocketUrl, AnnotUtil annotUtil) {
        // Stored before connecting so callbacks arriving on OkHttp threads can use them.
        this.previewContent = previewContent;
        this.annotUtil = annotUtil;
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(25000, TimeUnit.MILLISECONDS)
                .build();
        Request request = new Request.Builder()
                .url(webSocketUrl)
                .build();
        client.newWebSocket(request, this);
        // The dispatcher's executor is shut down once the socket call is queued, so this client
        // takes no further calls; the socket already started keeps running.
        client.dispatcher().executorService().shutdown();
    }

    /**
     * 发送指定信息
     *
     * @param text 文本内容
     */
    public void sendMessage(String text) {

        if (socketClient != null) {
            // Queued for sending; text is silently dropped when no socket has opened yet.
            socketClient.send(text);
        }

    }

    /**
     * 把请求的返回结果作为消息发送出去
     */
    public void sendMessage(ResponseBody body, String recordId) {
        if (socketClient != null && body != null) {
            String result;
            try {
                // Reads and closes the body, so it can be consumed only once; a read failure sends
                // nothing.
                result = body.string();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            Log.d("PdfPreviewContent", "返回结果：" + result);

            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setMessageData(result);
            messageInfo.setRecordId(recordId);
            // The server reply travels as messageData with recordId alongside, under the type
            // FileAnnotInfoId.
            messageInfo.setMessageType("FileAnnotInfoId");

            sendMessage(JSON.toJSONString(messageInfo));

        }
    }


    /**
     * 关闭连接
     */
    public void closeSocket() {
        if (socketClient != null) {
            // Normal closure code 1000 with no reason text.
            socketClient.close(1000, null);
        }
    }


}
