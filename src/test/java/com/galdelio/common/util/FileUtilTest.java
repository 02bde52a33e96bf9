package com.galdelio.common.util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FileUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void sizesListsAndDeletesFolderTrees() throws Exception {
        File dir = temp.newFolder("sounds");
        FileUtil.writeStreamToFile(new ByteArrayInputStream(new byte[1024]), new File(dir, "a.jpg"));
        File amr = new File(dir, "amr");
        amr.mkdir();
        FileUtil.writeStreamToFile(new ByteArrayInputStream(new byte[512]), new File(amr, "q.amr"));

        assertEquals(1536, FileUtil.getFileSize(dir));
        assertEquals(1.5, FileUtil.getFileOrFilesSize(dir.getPath(), 2), 0);
        List<File> files = FileUtil.getFiles(dir.getPath());
        assertEquals(1, files.size());
        assertEquals("a.jpg", files.get(0).getName());

        FileUtil.deleteDir(dir);
        assertFalse(dir.exists());
        assertEquals(0, FileUtil.getFileSize(dir));
        assertEquals(0, FileUtil.getFiles(dir.getPath()).size());
    }
}
