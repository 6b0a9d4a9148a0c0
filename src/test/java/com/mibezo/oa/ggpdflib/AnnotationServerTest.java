package com.mibezo.oa.ggpdflib;

import static com.mibezo.oa.ggpdflib.PreviewScreen.OK;
import static com.mibezo.oa.ggpdflib.PreviewScreen.answerDialog;
import static com.mibezo.oa.ggpdflib.PreviewScreen.await;
import static com.mibezo.oa.ggpdflib.PreviewScreen.dialogView;
import static com.mibezo.oa.ggpdflib.PreviewScreen.viewerCalls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.kinggrid.iapppdf.ui.viewer.IAppPDFActivity.OnSynchronizationOptionListener;
import com.kinggrid.pdfservice.Annotation;
import com.mibezo.oa.dataaec.util.AesTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.List;

import cn.com.mibezo.HostTest;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import oaserver.OaServer;

/** The annotation and meeting features against the OA server stand-in, the viewer acting through its listeners. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationServerTest extends HostTest {

    private static final byte[] SIGN = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private final OaServer server = new OaServer();

    @Before
    public void startServer() throws Exception {
        server.start(0);
        options.put("serverUrl", server.url().toString());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static OnSynchronizationOptionListener viewer(PreviewScreen preview) {
        return preview.activity.onSynchronizationOptionListener;
    }

    private static void loadPage(PreviewScreen preview) {
        preview.activity.getController().loadPageFinishedListener.onLoadPageFinished();
    }

    private Response post(String path, String form) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(server.url() + "mobile/meeting/" + path)
                .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form))
                .build()).execute();
    }

    private void save(String id, String type, String text, String imageName) throws Exception {
        FileAnnotInfo annot = new FileAnnotInfo();
        annot.setAnnotId(id);
        annot.setAnnotType(type);
        annot.setAnnotText(text);
        annot.setAuthorName("李四");
        annot.setAttachId("F1");
        annot.setImageName(imageName);
        annot.setAnnotWidth(50f);
        annot.setAnnotHeight(20f);
        annot.setAnnotSign(imageName == null ? null : Base64.encodeToString(SIGN, Base64.URL_SAFE | Base64.NO_WRAP));
        post("annotsave.mo", "postData=" + JSON.toJSONString(annot) + "&uid=8&ukey=k8").close();
    }

    private FileAnnotInfo stored(String id) throws Exception {
        Response response = post("annotlist.mo", "attachId=F1&isHost=false&uid=8&ukey=k8");
        for (FileAnnotInfo annot : JSON.parseArray(response.body().string(), FileAnnotInfo.class)) {
            if (annot.getAnnotId().equals(id)) {
                return annot;
            }
        }
        return null;
    }

    private static boolean viewerCalled(String name, String part) {
        return viewerCalls(name).toString().contains(part);
    }

    /** The opened preview's meeting socket is open. */
    private static boolean connected() {
        return ShadowLog.getLogsForTag("PdfPreviewContent").toString().contains("msg='onOpen'");
    }

    private File image() throws Exception {
        File image = folder.newFile();
        FileOutputStream out = new FileOutputStream(image);
        out.write(SIGN);
        out.close();
        return image;
    }

    @Test
    public void storedAnnotationsAreInsertedWhenThePageHasLoaded() throws Exception {
        save("S1", "Stamp", null, "s1.png");
        save("S2", "Stamp", null, "../escape.png");
        save("T1", "Text", "请审阅", null);
        PreviewScreen preview = open();

        loadPage(preview);
        await(() -> viewerCalled("insertTextAnnotation", "T1"));
        File cache = new File(preview.activity.getCacheDir(), "gg_pdf_cache");
        assertTrue(viewerCalled("insertHandWriteAnnotation", new File(cache, "s1.png") + ", 李四"));
        assertArrayEquals(SIGN, java.nio.file.Files.readAllBytes(new File(cache, "s1.png").toPath()));
        assertTrue(viewerCalled("insertHandWriteAnnotation", "null, 李四"));
        assertFalse(new File(preview.activity.getCacheDir(), "escape.png").exists());
        // a refresh loads them all again
        save("T2", "Text", "再审", null);
        preview.activity.sendBroadcast(new Intent("BC_refreshAnnotView"));
        await(() -> viewerCalled("insertTextAnnotation", "T2"));
        // a preview started without the host flag loads them too
        Intent noHostFlag = host.previewPdf(options);
        noHostFlag.removeExtra("isHost");
        loadPage(new PreviewScreen(noHostFlag));
        await(() -> viewerCalled("insertTextAnnotation", "T2"));

        server.stop();
        loadPage(open());
        await(() -> "获取批注失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aSavedHandwritingIsPostedWithItsSign() throws Exception {
        PreviewScreen preview = open();

        viewer(preview).onInsertHandwriteAnnot(1, "H1", 10, 20, 50, 30, image().getPath(), "h1.png", "张三", "{}");
        await(() -> stored("H1") != null);
        FileAnnotInfo annot = stored("H1");
        assertEquals("Stamp", annot.getAnnotType());
        assertArrayEquals(SIGN, Base64.decode(annot.getAnnotSign(), Base64.URL_SAFE));
        assertEquals(Long.valueOf(7), annot.getAuthorId());
        assertEquals("R1|M1|B1", annot.getRecordId() + "|" + annot.getMeetingId() + "|" + annot.getBusinessId());
        await(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTextAnnotationIsPostedAndOnlyItsAuthorEditsIt() throws Exception {
        PreviewScreen preview = open();
        viewer(preview).onInsertTextAnnot(1, "T1", 5, 6, "请审阅", "张三", "{}");
        await(() -> stored("T1") != null && "请审阅".equals(stored("T1").getAnnotText()));
        loadPage(preview);
        await(() -> viewerCalled("insertTextAnnotation", "T1"));

        Annotation touched = new Annotation();
        touched.setAnnotId("T1");
        touched.setAnnoContent("请审阅");
        touched.setAuthorName("李四");
        preview.activity.onViewTouchShowAnnotListener.onTouchTextAnnot(touched);
        PreviewScreen.idle();
        assertNull(preview.activity.getFragmentManager().findFragmentByTag("textInputFragment"));
        touched.setAuthorName("张三");
        preview.activity.onViewTouchShowAnnotListener.onTouchTextAnnot(touched);
        PreviewScreen.idle();
        ((EditText) dialogView("请审阅")).setText("已阅");
        answerDialog(OK);
        assertEquals("[[T1, 已阅]]", viewerCalls("updateTextAnnotContent").toString());

        viewer(preview).onUpdateTextAnnotContent("T1", "已阅");
        await(() -> "已阅".equals(stored("T1").getAnnotText()));
    }

    @Test
    public void aDeleteReachesTheServerUnlessItCameFromTheMeeting() throws Exception {
        save("D1", "Text", "一", null);
        save("D2", "Text", "二", null);
        PreviewScreen preview = open();

        viewer(preview).onDeleteAnnot("D1");
        await(() -> stored("D1") == null);

        Intent fromMeeting = new Intent("BC_deleteAnnotView").putExtra("annotId", "D2");
        preview.activity.sendBroadcast(fromMeeting);
        PreviewScreen.idle();
        assertEquals("[[D2]]", viewerCalls("deleteAnnotWithId").toString());
        viewer(preview).onDeleteAnnot("D2");
        Thread.sleep(300);
        assertEquals("二", stored("D2").getAnnotText());

        // a server that refuses the request
        MockWebServer refusing = new MockWebServer();
        refusing.enqueue(new MockResponse().setResponseCode(500));
        options.put("serverUrl", refusing.url("/").toString());
        viewer(open()).onDeleteAnnot("D2");
        await(() -> "操作失败".equals(ShadowToast.getTextOfLatestToast()));
        refusing.shutdown();
    }

    @Test
    public void aMeetingFollowsItsHost() throws Exception {
        String meeting = "ws://127.0.0.1:" + server.url().port() + "/meeting?recordId=R1&userId=";
        options.put("meetingMode", true).put("webSocketUrl", meeting + "7");
        PreviewScreen follower = open();
        await(AnnotationServerTest::connected);
        options.put("isHost", true).put("userId", "9").put("webSocketUrl", meeting + "9");
        PreviewScreen chair = open();
        await(AnnotationServerTest::connected);
        loadPage(follower);
        await(() -> follower.activity.isAnnotAllLoaded());

        chair.activity.onPageChangeListener.onPageChange("3");
        await(() -> viewerCalled("jumpToPage", "[2]"));
        viewer(chair).onInsertHandwriteAnnot(1, "H9", 1, 2, 3, 4, image().getPath(), "h9.png", "主持人", "{}");
        await(() -> viewerCalled("insertHandWriteAnnotation", "H9"));

        options.put("isHost", false).put("userId", "7").put("webSocketUrl", meeting + "7");
        PreviewScreen again = open();
        await(() -> "同步失败，该账号已在会议中".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> ShadowLog.getLogsForTag("PdfPreviewContent").toString().contains("onClosed:"));
        again.activity.findViewById(R.id.ac_btn_synch).performClick();
        assertEquals("已取消同步阅读", ShadowToast.getTextOfLatestToast());

        chair.activity.finish();
        chair.controller.destroy();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "主持人已关闭文件".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void encodedRequestsCarryAValidToken() throws Exception {
        save("E1", "Text", "加密", null);
        PreviewScreen preview = new PreviewScreen(host.previewPdf(options.put("isEncoding", true)
                .put("userKey", AesTool.encode("user-secret"))));
        loadPage(preview);
        await(() -> viewerCalled("insertTextAnnotation", "E1"));
        viewer(preview).onDeleteAnnot("E1");
        await(() -> stored("E1") == null);

        long ts = System.currentTimeMillis();
        String ukey = AesTool.encode("user-secret");
        String token = AesTool.md5(AesTool.encode("7user-secret" + ts / 3 + ts / 5, "another-key"));
        String data = AesTool.encode("attachId=F1&isHost=false&uid=7&ukey=" + ukey + "&token=" + token + "&ts=" + ts);
        assertEquals(403, post("annotlist.mo", "data=" + URLEncoder.encode(data, "utf8") + "&_encodeFlag=true").code());
    }
}
