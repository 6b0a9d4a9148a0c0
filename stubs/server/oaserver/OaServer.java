/*
 * Stand-in for the OA server that the preview screen talks to (the real one cannot be had here):
 * the annotation requests under mobile/meeting/ and the meeting WebSocket, with the data in memory.
 * HTTP and WebSocket are handed to OkHttp's MockWebServer.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=oaserver.OaServer -Dexec.args=PORT
 * A page then passes serverUrl http://127.0.0.1:PORT/ and
 * webSocketUrl ws://127.0.0.1:PORT/meeting?userId=ID&recordId=ID.
 */
package oaserver;

import com.alibaba.fastjson.JSON;
import com.mibezo.oa.dataaec.util.AesTool;
import com.mibezo.oa.ggpdflib.FileAnnotInfo;
import com.mibezo.oa.ggpdflib.MessageInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Serves the annotation requests and the meeting WebSockets from one dispatcher. HTTP handlers and
 * the socket callbacks share the maps below and all lock on this instance, so every read or write
 * of them happens under that one monitor.
 */
public class OaServer extends Dispatcher {

    /** Annotations by attachId, each list in the order they were saved. */
    private final Map<String, List<FileAnnotInfo>> annotations = new HashMap<String, List<FileAnnotInfo>>();
    /** Open meeting connections by recordId, and each record's current page. */
    private final Map<String, List<Connection>> records = new HashMap<String, List<Connection>>();
    private final Map<String, String> pages = new HashMap<String, String>();
    private final MockWebServer server = new MockWebServer();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        new OaServer().start(port);
        System.out.println("OA server stand-in at http://127.0.0.1:" + port + "/");
        // Blocks the main thread for good, so the process keeps serving until it is killed.
        Thread.currentThread().join();
    }

    public void start(int port) throws IOException {
        server.setDispatcher(this);
        // Binds to the loopback address only, so the server cannot be reached from other machines.
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public HttpUrl url() {
        return server.url("/");
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String[] pathAndQuery = request.getPath().split("\\?", 2);
        String path = pathAndQuery[0];
        // An upgrade request is handed to a new Connection before any body is read; its userId and
        // recordId come from the query string and may be null if absent.
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            HttpUrl url = request.getRequestUrl();
            return new MockResponse().withWebSocketUpgrade(
                    new Connection(url.queryParameter("userId"), url.queryParameter("recordId")));
        }
        // A GET carries its form in the query string and any other method in the body, so both are
        // parsed the same way.
        String form = "GET".equals(request.getMethod()) ? (pathAndQuery.length > 1 ? pathAndQuery[1] : "")
                : request.getBody().readUtf8();
        Map<String, String> fields = fields(form);
        if ("true".equals(fields.get("_encodeFlag"))) {
            try {
                // When _encodeFlag is true, the data field is URL-decoded, AES-decoded and parsed
                // again as a form. The decoded fields replace the outer ones entirely, so only
                // fields inside data count from here on.
                fields = fields(AesTool.decode(URLDecoder.decode(fields.get("data"), "UTF-8")));
            } catch (Exception e) {
                // A data field that fails to decode gives 400, and a token that does not match
                // gives 403; neither touches the stored annotations.
                return new MockResponse().setResponseCode(400);
            }
            if (!tokenOf(fields).equals(fields.get("token"))) {
                return new MockResponse().setResponseCode(403);
            }
        }

        if (path.endsWith("/mobile/meeting/annotlist.mo") || path.endsWith("/mobile/meeting/annotlist.dvo")) {
            // An unknown attachId still gets an empty list stored for it, and the reply is an
            // empty JSON array.
            return json(JSON.toJSONString(listOf(fields.get("attachId"))));
        } else if (path.endsWith("/mobile/meeting/annotsave.mo")) {
            FileAnnotInfo annot = JSON.parseObject(fields.get("postData"), FileAnnotInfo.class);
            if (annot.getCreateTime() == null) {
                annot.setCreateTime(new Date());
            }
            List<FileAnnotInfo> list = listOf(annot.getAttachId());
            // Saving with an annotId that is already stored drops the old entry first, so a
            // re-save replaces it and moves it to the end of the list.
            remove(list, annot.getAnnotId());
            list.add(annot);
            return json(JSON.toJSONString(annot));
        } else if (path.endsWith("/mobile/meeting/annotdelete.mo")) {
            // The delete request carries no attachId, so the annotId is removed from every
            // attachment's list; the reply is always an empty object.
            for (List<FileAnnotInfo> list : annotations.values()) {
                remove(list, fields.get("annotId"));
            }
            return json("{}");
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The token that OkHttpUtil makes for these credentials. */
    private static String tokenOf(Map<String, String> fields) {
        long ts = Long.parseLong(fields.get("ts"));
        String key = AesTool.decode(fields.get("ukey"));
        // The tail is string concatenation, not a sum. For example, with ts = 15 the text is uid +
        // key + "5" + "3". The MD5 of the encoded text must equal the token field.
        return AesTool.md5(AesTool.encode(fields.get("uid") + key + ts / 3 + ts / 5, key));
    }

    /**
     * Form fields as OkHttpUtil writes them, unescaped. postData, a JSON text, runs up to the
     * credentials that follow it.
     */
    private static Map<String, String> fields(String form) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // postData is JSON and may itself contain '&', so it is cut at the last "&uid=" rather
        // than split. For example, postData={"a":"x&y"}&uid=7&ts=1 gives postData {"a":"x&y"}, and
        // the parsing continues with uid=7&ts=1.
        int credentials = form.lastIndexOf("&uid=");
        if (form.startsWith("postData=") && credentials > 0) {
            fields.put("postData", form.substring("postData=".length(), credentials));
            form = form.substring(credentials + 1);
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or with an empty name are skipped, and a repeated name keeps its
            // last value.
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return fields;
    }

    private List<FileAnnotInfo> listOf(String attachId) {
        List<FileAnnotInfo> list = annotations.get(attachId);
        if (list == null) {
            list = new ArrayList<FileAnnotInfo>();
            annotations.put(attachId, list);
        }
        return list;
    }

    private static void remove(List<FileAnnotInfo> list, String annotId) {
        for (Iterator<FileAnnotInfo> it = list.iterator(); it.hasNext(); ) {
            if (it.next().getAnnotId().equals(annotId)) {
                it.remove();
            }
        }
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static String message(String type, String data, String recordId) {
        MessageInfo message = new MessageInfo();
        message.setMessageType(type);
        message.setMessageData(data);
        message.setRecordId(recordId);
        return JSON.toJSONString(message);
    }

    /** One meeting connection of a user in a record. */
    private class Connection extends WebSocketListener {
        private final String userId, recordId;
        private WebSocket socket;

        Connection(String userId, String recordId) {
            this.userId = userId;
            this.recordId = recordId;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            synchronized (OaServer.this) {
                List<Connection> record = records.get(recordId);
                if (record == null) {
                    record = new ArrayList<Connection>();
                    records.put(recordId, record);
                }
                for (Connection other : record) {
                    // A second connection with the same userId in a record is told
                    // RepeatConnection and never added, so all its later messages are ignored.
                    if (other.userId.equals(userId)) {
                        webSocket.send(message("RepeatConnection", "该账号已在会议中", recordId));
                        return;
                    }
                }
                record.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            MessageInfo message = JSON.parseObject(text, MessageInfo.class);
            String type = message.getMessageType();
            synchronized (OaServer.this) {
                List<Connection> record = records.get(recordId);
                if (!record.contains(this)) {
                    return;
                } else if ("GetPageNo".equals(type)) {
                    webSocket.send(message("GetPageNo", pages.get(recordId), recordId));
                    return;
                } else if ("FilePageChange".equals(type)) {
                    pages.put(recordId, message.getMessageData());
                } else if ("FileAnnotInfoId".equals(type)) {
                    // FileAnnotInfoId is relayed as FileAnnotInfoData with the same data. Page
                    // changes, deletes, updates and FinishConnection are relayed unchanged, and
                    // any other type is dropped.
                    text = message("FileAnnotInfoData", message.getMessageData(), recordId);
                } else if (!"FileAnnotInfoDelete".equals(type) && !"FileAnnotInfoUpdate".equals(type)
                        && !"FinishConnection".equals(type)) {
                    return;
                }
                // Relayed messages go to every other connection in the record, never back to the
                // sender.
                for (Connection other : record) {
                    if (other != this) {
                        other.socket.send(text);
                    }
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the client's close with a normal close code, then leaves the record the same
            // way a failure does.
            webSocket.close(1000, null);
            onFailure(webSocket, null, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (OaServer.this) {
                // Removing a connection that was never added, such as a repeated user, leaves the
                // record unchanged.
                records.get(recordId).remove(this);
            }
        }
    }
}
