package com.zenvetia.signking.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.sina.weibo.sdk.auth.WeiboSignIn;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageActivity;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.host.CloudServer;
import com.zenvetia.host.CloudHost;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.fragment.CloudDialog;
import com.zenvetia.signking.main.EditImageActivity;
import com.zenvetia.signking.main.Global;
import com.zenvetia.signking.main.PhotoInfo;
import com.zenvetia.signking.main.SettingActivity;
import com.zenvetia.signking.manager.PacketManager;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.util.CreatePDFAndUploadDlg;
import com.zenvetia.signking.util.CreatePDFAndUploadDlg.ActionType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Cloud storage against the three service replacements started here. Settings is driven through
 * its screen; the upload dialog is driven as the editor and the main screen start it (their own
 * screens are not laid out in this branch).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static final int DROPBOX = 0, GOOGLE = 1, VDISK = 2;
    private CloudServer[] servers;
    private String token;
    private CreatePDFAndUploadDlg dialog;
    private TextView progress;

    @Before
    public void startServers() throws Exception {
        Fresh.install();
        CloudHost.start();
        servers = new CloudServer[] {CloudHost.dropbox, CloudHost.drive, CloudHost.vdisk};
    }

    @After
    public void stopServers() {
        CloudHost.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Settings' cloud row, the provider's row in the dialog, then its sign-in step as user name. */
    private SettingActivity signIn(int row, String name) throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CloudDialog choose = (CloudDialog) settings.getSupportFragmentManager().findFragmentByTag("CloudDialog");
        ListView list = (ListView) choose.getDialog().findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        if (row != GOOGLE) {
            token = servers[row].signIn(name);
        }
        if (row == VDISK) {
            assertEquals(WeiboSignIn.ACTION_SIGN_IN, shadowOf(settings).getNextStartedActivity().getAction());
            WeiboSignIn.answer(token);
        } else {
            ActivityController<CloudStorageActivity> auth = Robolectric.buildActivity(CloudStorageActivity.class,
                    shadowOf(settings).getNextStartedActivity()).setup();
            if (row == DROPBOX) {
                assertEquals(AndroidAuthSession.ACTION_SIGN_IN, shadowOf(auth.get()).getNextStartedActivity().getAction());
                AndroidAuthSession.signedIn(token);
                auth.pause().resume();
            } else {
                Account account = CloudHost.addGoogleAccount(settings, "ann@example.com", name);
                token = AccountManager.get(settings).peekAuthToken(account, GoogleAuthUtil.TOKEN_TYPE);
                ShadowActivity.IntentForResult pick = shadowOf(auth.get()).getNextStartedActivityForResult();
                assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, pick.intent.getAction());
                shadowOf(auth.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
            }
            await(auth.get()::isFinishing);
            auth.pause().stop().destroy();
        }
        await(() -> name.equals(text(settings, R.id.tv_cloud_info)));
        return settings;
    }

    /** After a restart Settings shows the kept name; its row then signs out and clears all. */
    private void restartAndSignOut(int provider, String name, String type) throws Exception {
        Fresh.install();
        PreferenceInfoManager prefs = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(provider, CloudStorageManager.getServiceProvider());
        assertEquals(type, prefs.getCloudType());
        assertEquals(name, text(settings, R.id.tv_cloud_info));
        settings.findViewById(R.id.ll_cloud).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, CloudStorageManager.getServiceProvider());
        assertEquals("", prefs.getCloudType());
        assertEquals("", prefs.getCloudUser());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_cloud_not_login).getVisibility());
        CloudStorageManager.setServiceProvider(provider);
        assertFalse(CloudStorageManager.getInstance().isLoggedIn(settings));
    }

    @Test
    public void dropboxSignsInFromSettingsKeepsTheNameAndSignsOut() throws Exception {
        signIn(DROPBOX, "Ann Drop");
        restartAndSignOut(1, "Ann Drop", "Dropbox");
    }

    @Test
    public void googleDriveSignsInFromSettingsKeepsTheNameAndSignsOut() throws Exception {
        signIn(GOOGLE, "Ann Google");
        restartAndSignOut(3, "Ann Google", "Google");
    }

    @Test
    public void vdiskSignsInFromSettingsKeepsTheNameAndSignsOut() throws Exception {
        signIn(VDISK, "Ann Wei");
        restartAndSignOut(5, "Ann Wei", "VDisk");
    }

    /** Runs the upload dialog as the editor (BOTH) or the main screen (OnlyUpload) does. */
    private Activity upload(ActionType type) throws Exception {
        CommonJpeg.photo();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] finished = {false};
        Handler handler = new Handler(Looper.getMainLooper(), msg -> finished[0] |= msg.what == R.id.export_finish);
        dialog = CreatePDFAndUploadDlg.newInstance(handler, type);
        dialog.show(host.getFragmentManager(), "CreatePDFAndUploadDlg");
        shadowOf(Looper.getMainLooper()).idle();
        progress = (TextView) dialog.getView().findViewById(R.id.tv_msg);
        await(() -> finished[0]);
        return host;
    }

    private void uploadsAndShares(int row) throws Exception {
        signIn(row, "Ann");
        upload(ActionType.BOTH);
        assertTrue(CreatePDFAndUploadDlg.success);
        File pdf = new File(Global.SKSDDirPDFPath).listFiles()[0];
        assertTrue(progress.getText().toString().matches(pdf.getName() + "\\n\\d+%\\n"));
        try (InputStream shared = new URL(CreatePDFAndUploadDlg.ShareLink).openStream()) {
            byte[] bytes = new byte[(int) pdf.length() + 1];
            int n = 0;
            for (int r; (r = shared.read(bytes, n, bytes.length - n)) > 0; ) {
                n += r;
            }
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), Arrays.copyOf(bytes, n));
        }
    }

    @Test
    public void dropboxUploadsThePdfIntoFoneSignAndSharesIt() throws Exception {
        uploadsAndShares(DROPBOX);
        assertTrue(new File(servers[DROPBOX].account(token).dir, "FoneSign").isDirectory());
    }

    @Test
    public void googleDriveUploadsThePdfAndSharesIt() throws Exception {
        uploadsAndShares(GOOGLE);
    }

    @Test
    public void vdiskUploadsThePdfIntoFoneSignAndSharesIt() throws Exception {
        uploadsAndShares(VDISK);
        assertTrue(new File(servers[VDISK].account(token).dir, "FoneSign").isDirectory());
    }

    @Test
    public void thePendingPdfIsUploadedFromItsKeptPath() throws Exception {
        signIn(GOOGLE, "Ann");
        File pending = new File(Global.SKSDDirPDFPath, "pending.pdf");
        pending.getParentFile().mkdirs();
        Files.write(pending.toPath(), "%PDF-1.3 pending".getBytes(StandardCharsets.US_ASCII));
        PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication()).setPDFPath(pending.getPath());
        upload(ActionType.OnlyUpload);
        assertTrue(CreatePDFAndUploadDlg.success);
        try (InputStream shared = new URL(CreatePDFAndUploadDlg.ShareLink).openStream()) {
            assertEquals('%', shared.read());
        }
    }

    @Test
    public void anUploadOverTheQuotaFailsAndSharesNothing() throws Exception {
        for (int row : new int[] {DROPBOX, GOOGLE, VDISK}) {
            Fresh.install();
            PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication()).setCloudType("");
            signIn(row, "Ann");
            servers[row].account(token).quota = 100;
            upload(ActionType.BOTH);
            assertFalse(CreatePDFAndUploadDlg.success);
            assertNull(CreatePDFAndUploadDlg.ShareLink);
            assertNull(dialog.getDialog());
            assertEquals(0, servers[row].account(token).used());
        }
    }

    @Test
    public void theFolderIsCreatedOnceAndThenReusedWithMinusSix() throws Exception {
        for (int row : new int[] {DROPBOX, GOOGLE, VDISK}) {
            Fresh.install();
            PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication()).setCloudType("");
            Activity settings = signIn(row, "Ann");
            int[] codes = new int[2];
            CloudEntry[] folders = new CloudEntry[2];
            for (int i = 0; i < 2; i++) {
                int call = i;
                codes[i] = 1;
                assertTrue(CloudStorageManager.getInstance().createFolder(settings, "", "FoneSign", 5, new CloudListener() {
                    public void onProgress(int id, long progress, long total) {
                    }

                    public void onReturn(int id, int returnCode, String message, Object object) {
                        codes[call] = returnCode;
                        folders[call] = (CloudEntry) object;
                    }
                }));
                await(() -> codes[call] != 1);
            }
            assertEquals(0, codes[0]);
            assertEquals(-6, codes[1]);
            assertEquals(CloudEntry.TYPE_FOLDER, folders[1].mType);
            assertEquals(folders[0].mId + folders[0].mPath, folders[1].mId + folders[1].mPath);
        }
    }

    @Test
    public void theShareLinkPacketCarriesTheLinkAndTheProviderByte() {
        String link = "http://127.0.0.1/s/abc";
        for (byte provider = 0; provider <= 2; provider++) {
            byte[] packet = PacketManager.createSharedLinPacket(link, provider);
            byte[] data = link.getBytes(StandardCharsets.UTF_16LE);
            assertArrayEquals(new byte[] {2, 2, 9, provider, (byte) data.length, 0}, Arrays.copyOf(packet, 6));
            assertEquals(link, new String(packet, 6, data.length, StandardCharsets.UTF_16LE));
            byte checksum = 0;
            for (int i = 0; i < 6 + data.length; i++) {
                checksum ^= packet[i];
            }
            assertEquals(checksum, packet[6 + data.length]);
        }
    }

    /** A photo from the camera, as the editor keeps it. */
    private static class CommonJpeg {
        static void photo() throws Exception {
            File dir = new File(Global.SKSDDirImagePath);
            dir.mkdirs();
            PhotoInfo photo = new PhotoInfo(new File(dir, "photo").getPath());
            // noise, so that the PDF takes more than one 256 KiB chunk of the Drive upload
            int[] pixels = new Random(7).ints(500 * 400).toArray();
            Bitmap bitmap = Bitmap.createBitmap(pixels, 500, 400, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(photo.colorPath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            EditImageActivity.PhotoInfoList.clear();
            EditImageActivity.PhotoInfoList.add(photo);
        }
    }
}
