/*
 * Drives the GoldgridPreview plug-in through the Cordova host the way a page would. previewPdf
 * must answer OK, keep the call open and start PdfPreviewContent with the page's options as
 * extras. A missing or empty file must fail with a message instead. With submitBtnShow, the
 * scenario goes through a save into the sign folder, the viewer's saved broadcast and the final
 * result the page gets.
 */
package cn.com.mibezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.mibezo.oa.ggpdflib.PdfConstants;
import com.mibezo.oa.ggpdflib.PdfPreviewContent;
import com.mibezo.oa.ggpdflib.PreviewScreen;
import com.mibezo.oa.ggpdflib.R;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GoldgridPreviewTest extends HostTest {


    @Test
    public void previewPdfOpensThePreviewWithThePageOptionsAndKeepsTheCall() throws Exception {
        // next() takes the first result only; the intent is read afterwards from the started
        // activities.
        PluginResult ok = host.exec("GoldgridPreview", "previewPdf", options).next();
        Intent intent = host.startedPreview();

        assertEquals(PluginResult.Status.OK.ordinal(), ok.getStatus());
        assertTrue(ok.getKeepCallback());
        assertEquals(PdfPreviewContent.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(folder.getRoot(), "doc.pdf").getAbsolutePath(), intent.getData().getPath());
        assertEquals("F1", intent.getStringExtra("pdfId"));
        assertEquals("张三", intent.getStringExtra("userName"));
        assertEquals("k7", intent.getStringExtra("ukey"));
        assertEquals("R1", intent.getStringExtra("recordId"));
        // Read with a default of true, so false can only come from the readonly option.
        assertFalse(intent.getBooleanExtra("isReadonly", true));
        assertEquals("YOUR_IPDF_LICENCE", intent.getStringExtra("iPdfLicence"));
        assertNull(intent.getStringExtra("saveAsPath"));
    }

    @Test
    public void aMissingOrEmptyFileAnswersFileNotFound() throws Exception {
        // Covers both a file that does not exist and one of zero bytes; both get the same error
        // text.
        new File(folder.getRoot(), "empty.pdf").createNewFile();
        for (String name : new String[]{"none.pdf", "empty.pdf"}) {
            options.put("filePath", new File(folder.getRoot(), name).getAbsolutePath());
            PluginResult error = host.exec("GoldgridPreview", "previewPdf", options).next();

            assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
            assertEquals("文件不存在", error.getStrMessage());
        }
    }

    @Test
    public void submitSavesToANewSignPathAndHandsTheFileToThePage() throws Exception {
        File signFolder = new File(Environment.getExternalStorageDirectory(), "ccmobile_sign");
        signFolder.mkdirs();
        File old = new File(signFolder, "1_sign.pdf");
        old.createNewFile();
        // Dated 25 hours back; opening the preview with a submit button must delete it.
        old.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);

        Intent intent = host.previewPdf(options.put("submitBtnShow", true));
        String saveAsPath = intent.getStringExtra("saveAsPath");
        // The pattern is the sign folder, digits, then _sign.pdf; on failure the message shows the
        // actual path.
        assertTrue(saveAsPath, saveAsPath.matches(signFolder.getAbsolutePath() + "/\\d+_sign\\.pdf"));
        assertFalse(old.exists());

        PreviewScreen preview = new PreviewScreen(intent);
        preview.click(R.drawable.ic_submit);
        // viewerCalls records each call's arguments as a list string, so the save went to exactly
        // saveAsPath.
        assertEquals("[" + saveAsPath + "]", PreviewScreen.viewerCalls("saveAsDocument").get(0));
        // the licensed viewer writes the document, then tells that it has saved it
        new FileOutputStream(saveAsPath).close();
        preview.activity.sendBroadcast(new Intent("com.kinggrid.iapppdf.broadcast.saveaspdf"));

        // The submit result arrives on the callback kept from previewPdf, not on a new one.
        PluginResult submitted = host.previewCallback.next();
        JSONObject page = new JSONObject(submitted.getMessage());
        assertEquals("BC_submitAction", page.getString("action"));
        assertEquals(saveAsPath, page.getString("filePath"));
        assertTrue(page.getBoolean("submitFlag"));
        assertEquals(saveAsPath, page.getString("saveAsPath"));
        // No keepCallback: the page's call ends here, and the preview closes.
        assertFalse(submitted.getKeepCallback());
        assertTrue(preview.activity.isFinishing());
        // a later preview without a submit button gets no save path
        assertNull(host.previewPdf(options.put("submitBtnShow", false)).getStringExtra("saveAsPath"));

        // one receiver for the latest call, none once the host closes; they take this app's broadcasts alone
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // After two previewPdf calls only one receiver is left for BC_submitAction.
        assertEquals(1, app.getReceiversForIntent(new Intent("BC_submitAction")).size());
        for (ShadowApplication.Wrapper receiver : app.getRegisteredReceivers()) {
            // Cordova's own receivers are skipped; every other one must require the app's
            // broadcast permission.
            if (!receiver.broadcastReceiver.getClass().getName().startsWith("org.apache.cordova")) {
                assertEquals(PdfConstants.BROADCAST_PERMISSION, receiver.broadcastPermission);
            }
        }
        // Destroying the host activity unregisters the remaining receiver.
        host.controller.destroy();
        assertEquals(0, app.getReceiversForIntent(new Intent("BC_submitAction")).size());
    }

    @Test
    public void aSignFolderThatCannotBeListedStillOpensThePreview() throws Exception {
        // a file in the folder's place lists nothing, as a folder without the storage permission
        new File(Environment.getExternalStorageDirectory(), "ccmobile_sign").createNewFile();

        // Only the presence of a save path is checked, so the plain file in the folder's place
        // must not stop the preview from opening.
        assertNotNull(host.previewPdf(options.put("submitBtnShow", true)).getStringExtra("saveAsPath"));
    }
}
