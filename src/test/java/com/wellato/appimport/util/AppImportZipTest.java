package com.wellato.appimport.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppImportZipTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appNameIsReadFromTheExportedApp() throws Exception {
        File zip = zip("services/orders.xml", "<service/>", "app.json", "{\"name\":\"OrdersApp\",\"description\":\"d\"}");
        assertEquals("OrdersApp", new AppImportZip(new ZipFile(zip)).getAppName());
    }

    @Test
    public void zipWithoutAnAppIsRefused() throws Exception {
        File zip = zip("services/orders.xml", "<service/>");
        try {
            new AppImportZip(new ZipFile(zip)).getAppName();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("holds no app.json"));
        }
    }

    private File zip(String... namesAndContents) throws IOException {
        File file = folder.newFile();
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndContents.length; i += 2) {
            zos.putNextEntry(new ZipEntry(namesAndContents[i]));
            zos.write(namesAndContents[i + 1].getBytes("UTF-8"));
        }
        zos.close();
        return file;
    }
}
