/*
 * Tests the file sync service against the same in-process server, using an account freshly
 * registered through AccountServiceTest. Before each test, a temporary notes folder holds a.txt
 * and sub/b.txt, and storage access is granted. Uploads archive that folder, and downloads are
 * expected to restore it exactly and keep a backup zip of what they replaced.
 */
package com.peldeno.cloudservice.service;

import static com.peldeno.cloudservice.Answer.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import cloud.sdk.core.IFileSyncService;

import com.google.gson.JsonObject;
import com.peldeno.cloudservice.Answer;
import com.peldeno.cloudservice.R;
import com.peldeno.cloudservice.ui.MainActivity;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class FileSyncServiceTest {

    /**
     * Public so that Client can grant the same permissions.
     */
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    IFileSyncService service;
    String token;
    int userId;
    Path folder;

    @Before
    public void bind() throws Exception {
        // Reuses AccountServiceTest's setup to start the server and get a token and userId for a
        // new account.
        AccountServiceTest accounts = new AccountServiceTest();
        accounts.bind();
        JsonObject user = accounts.login();
        token = user.get("token").getAsString();
        userId = user.get("userId").getAsInt();
        shadowOf(app).grantPermissions(STORAGE);
        service = (IFileSyncService) Robolectric.buildService(FileSyncService.class).create().get().onBind(new Intent());
        folder = temp.newFolder("notes").toPath();
        Files.createDirectory(folder.resolve("sub"));
        Files.writeString(folder.resolve("a.txt"), "first");
        Files.writeString(folder.resolve("sub/b.txt"), "second");
    }

    Answer upload(String folderName) throws Exception {
        // The folder path goes in as diseaseTypeName and the archive name as folderName. isFileId
        // is false, no fileId is given, and the size is 0.
        return call(a -> service.uploadSync("scene", token, userId, folder.toString(), folderName, false, null, 0, a));
    }

    /** uploads, changes the folder, downloads with md5 (null: the server's) */
    Answer changeAndDownload(String md5) throws Exception {
        JsonObject up = upload("notes").data();
        Files.writeString(folder.resolve("a.txt"), "changed");
        Files.writeString(folder.resolve("c.txt"), "new");
        // The upload answer supplies the fileId and md5 that the download needs.
        String fileId = up.get("fileId").getAsString(), versionMd5 = md5 != null ? md5 : up.get("md5").getAsString();
        return call(a -> service.downloadSync("scene", token, fileId, versionMd5, folder.toString(), a));
    }

    @Test
    public void uploadedFolderIsFoundAndListed() throws Exception {
        String fileId = upload("notes").data().get("fileId").getAsString();
        assertTrue(call(a -> service.checkFileExist("scene", token, userId, "notes", a)).data().get("exist").getAsBoolean());
        // With version 0, the list must include the new fileId.
        assertTrue(call(a -> service.getDataList("scene", token, userId, 0, 0, a)).success.contains("\"fileId\":\"" + fileId + "\""));
    }

    @Test
    public void downloadRestoresTheFolderAndBacksItUp() throws Exception {
        assertNotNull(changeAndDownload(null).success);
        // Restoring a.txt and removing c.txt show that the download replaces the folder rather
        // than merging into it.
        assertEquals("first", Files.readString(folder.resolve("a.txt")));
        assertEquals("second", Files.readString(folder.resolve("sub/b.txt")));
        assertFalse(Files.exists(folder.resolve("c.txt")));
        // The folder's previous contents are kept as notes.zip under the app's external backup
        // directory.
        assertTrue(new File(app.getExternalFilesDir("backup"), "notes.zip").exists());
    }

    @Test
    public void wrongMd5OrEmptyFolderNameIsRefused() throws Exception {
        // A caller-supplied md5 here must make the download fail and leave the local change in
        // place.
        assertNotNull(changeAndDownload("00000000000000000000000000000000").error);
        assertEquals("changed", Files.readString(folder.resolve("a.txt")));
        // An empty folder name and a missing folder must be answered with the import_folder_path
        // and diseases_hint resource texts.
        assertEquals(app.getString(R.string.import_folder_path), upload("").message());
        // Points the upload at a folder that doesn't exist.
        folder = folder.resolve("gone");
        assertEquals(app.getString(R.string.diseases_hint), upload("notes").message());
    }

    @Test
    public void withoutPermissionMainActivityAsksForIt() throws Exception {
        shadowOf(app).denyPermissions(STORAGE);
        assertTrue(upload("notes").error.contains("Please allow permissions."));
        // Without permission, the service is expected to start MainActivity, and the test builds
        // the activity from that intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Answering the permission request must close the activity.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{0, 0});
        assertTrue(activity.isFinishing());
    }
}
