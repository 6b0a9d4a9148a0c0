/*
 * Gives each test a new PluginHost and fresh previewPdf options built on a temporary folder, which
 * JUnit deletes afterwards.
 */
package cn.com.mibezo;

import com.mibezo.oa.ggpdflib.PreviewScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test that starts from the Cordova host with the options of a page's previewPdf call. */
public abstract class HostTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected PluginHost host;
    protected JSONObject options;

    @Before
    public void startHost() throws Exception {
        host = new PluginHost();
        // Rebuilt for every test, so one test's put calls never leak into the next.
        options = PluginHost.previewOptions(folder.getRoot());
    }

    /** The preview screen that previewPdf opens with the current options. */
    protected PreviewScreen open() throws Exception {
        // Runs previewPdf with whatever has been put into options so far.
        return new PreviewScreen(host.previewPdf(options));
    }
}
