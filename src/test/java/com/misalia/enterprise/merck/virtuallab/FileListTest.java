/*
 * Feeds refreshModelsFromFileList a hand-written file list and checks how the sync manager turns
 * it into ordered categories and downloadable files.
 */
package com.misalia.enterprise.merck.virtuallab;

import static org.junit.Assert.assertEquals;

import com.misalia.enterprise.merck.virtuallab.sync.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileListTest extends ContentServerTestBase {

    private static final String DATE = "\"2026-01-02 03:04:05 +0000\"";

    @Test
    public void categoriesAreOrderedByIndexAndNamesOutsideTheContentAreSkipped() {
        // The server is stopped so the activity's own list request fails and can't replace the
        // models fed in below.
        server.stop(0);
        SyncManager sm = startActivity().getSyncManager();
        sm.refreshModelsFromFileList("{\"created\":" + DATE + ",\"version\":\"1\",\"totalcount\":3,\"totalsize\":3,"
                + "\"categories\":{"
                + "\"extra\":{\"title\":\"Extra\",\"index\":2,\"defaultSelected\":false,\"mandatory\":false,\"totalcount\":1,\"totalsize\":1,"
                + "\"files\":[{\"name\":\"../../outside.html\",\"size\":1,\"date\":" + DATE + "}]},"
                + "\"base\":{\"title\":\"Base\",\"index\":0,\"defaultSelected\":true,\"mandatory\":true,\"totalcount\":2,\"totalsize\":2,"
                + "\"files\":[{\"name\":\"index.html\",\"size\":1,\"date\":" + DATE + "},"
                + "{\"name\":\"a &amp; b.html\",\"size\":1,\"date\":" + DATE + "}]}}}");

        // Categories follow their index fields, not their order in the JSON, where extra comes
        // first.
        assertEquals("base", sm.getRemoteCategories().get(0).getName());
        assertEquals("extra", sm.getRemoteCategories().get(1).getName());
        sm.setDownloadCategories(sm.getRemoteCategories());
        // Both categories are chosen, yet only base's two files count: the name that climbs out of
        // the content directory with "../" is skipped.
        assertEquals(2, sm.getDownloadMetadata().getTotalCount());
        // An HTML entity in a file name is decoded, so "a &amp; b.html" is kept as "a & b.html".
        assertEquals(true, sm.getTopEightDownloadFiles().containsKey("a & b.html"));

        // A later list with no categories replaces the earlier models instead of adding to them.
        sm.refreshModelsFromFileList("{\"created\":" + DATE + ",\"version\":\"2\",\"totalcount\":0,\"totalsize\":0,\"categories\":{}}");
        assertEquals(0, sm.getRemoteCategories().size());
    }
}
