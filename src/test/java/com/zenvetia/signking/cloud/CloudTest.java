/*
 * Runs cloud storage sign-in, folder, upload and share-link flows against local Dropbox, Drive and
 * Weibo vdisk servers. The screens are driven as the app opens them: Settings, the
 * camera-to-editor Save to PDF path, and the main screen's offer to send a pending PDF. `pick`
 * answers each provider's own sign-in path and records the account token. `queued` rebuilds the
 * packet the app queued for the device and checks it piece by piece. `answer` turns one listener
 * callback into a return code and object. Background tasks run inline, so an `idle()` after each
 * tap completes the step.
 */
package com.zenvetia.signking.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;
import com.sina.weibo.sdk.auth.WeiboSignIn;
import com.zenvetia.cloudstorage.CloudEntry;
import com.zenvetia.cloudstorage.CloudInfo;
import com.zenvetia.cloudstorage.CloudListener;
import com.zenvetia.cloudstorage.CloudStorageActivity;
import com.zenvetia.cloudstorage.CloudStorageManager;
import com.zenvetia.host.CloudHost;
import com.zenvetia.host.CloudServer;
import com.zenvetia.host.PhoneHost;
import com.zenvetia.ppcamera.CameraMainActivity;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.R;
import com.zenvetia.signking.fragment.CloudDialog;
import com.zenvetia.signking.main.EditImageActivity;
import com.zenvetia.signking.main.Global;
import com.zenvetia.signking.main.MainActivity;
import com.zenvetia.signking.main.SettingActivity;
import com.zenvetia.signking.main.SignatureActivity;
import com.zenvetia.signking.manager.PacketManager;
import com.zenvetia.signking.manager.PreferenceInfoManager;
import com.zenvetia.signking.util.CommonUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cloud storage against the three service replacements started here, driven through the screens
 * as the app starts them: Settings' cloud row, Save to PDF in the editor that the main screen's
 * camera button opens, and the main screen's pending PDF, with the network up and the device linked.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * Row indices in the provider dialog; they also index `servers` and are used as the provider
     * byte in share-link packets. The stored provider codes differ: 1, 3 and 5.
     */
    private static final int DROPBOX = 0, GOOGLE = 1, VDISK = 2;
    private CloudServer[] servers;
    /**
     * Set by `pick` to the token of the account just signed in; tests use it to find that account
     * on its server.
     */
    private String token;
    /**
     * New for each test instance. Every account `pick` creates gets this quota, so a test that
     * lowers it makes uploads fail.
     */
    private long quota = 2000000000L;
    private PreferenceInfoManager prefs;
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        Fresh.install();
        PhoneHost.start();
        // the app's tasks run where they are started, so that each step is done within idle()
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CloudHost.start();
        servers = new CloudServer[] {CloudHost.dropbox, CloudHost.drive, CloudHost.vdisk};
        prefs = PreferenceInfoManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServers() {
        CloudHost.stop();
        // Null restores Robolectric's own executor for later test classes.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Picks the provider's row in the dialog the screen shows, then answers its sign-in step as
     * user name; the account gets this test's quota.
     */
    private void pick(FragmentActivity host, int row, String name) {
        // The dialog is found by its fragment tag, so the screen must have shown it before this
        // call.
        CloudDialog choose = (CloudDialog) host.getSupportFragmentManager().findFragmentByTag("CloudDialog");
        ListView list = (ListView) choose.getDialog().findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        // Drive signs in through an account on the device, and its token is read back from
        // AccountManager. The other servers issue a token directly from `signIn`.
        Account account = row == GOOGLE ? CloudHost.addGoogleAccount(host, "ann@example.com", name) : null;
        token = row == GOOGLE ? AccountManager.get(host).peekAuthToken(account, GoogleAuthUtil.TOKEN_TYPE) : servers[row].signIn(name);
        // The quota is applied before the app's sign-in finishes, so every later request from this
        // account is limited by it.
        servers[row].account(token).quota = quota;
        if (row == VDISK) {
            // Vdisk starts its sign-in action straight from the screen, so no sign-in activity is
            // built for it.
            assertEquals(WeiboSignIn.ACTION_SIGN_IN, shadowOf(host).getNextStartedActivity().getAction());
            WeiboSignIn.answer(token);
        } else {
            ActivityController<CloudStorageActivity> auth = Robolectric.buildActivity(CloudStorageActivity.class,
                    shadowOf(host).getNextStartedActivity()).setup();
            if (row == DROPBOX) {
                assertEquals(AndroidAuthSession.ACTION_SIGN_IN, shadowOf(auth.get()).getNextStartedActivity().getAction());
                AndroidAuthSession.signedIn(token);
                // The Dropbox sign-in screen takes the signed-in session on resume, so a pause and
                // resume stands in for returning from the browser step.
                auth.pause().resume();
            } else {
                ShadowActivity.IntentForResult pick = shadowOf(auth.get()).getNextStartedActivityForResult();
                assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, pick.intent.getAction());
                // Drive's account picker is answered with the account's name, as a user choosing
                // that account would.
                shadowOf(auth.get()).receiveResult(pick.intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
            }
            idle();
            // Each sign-in screen must close itself once it has an answer; it is then torn down so
            // that it leaves nothing running.
            assertTrue(auth.get().isFinishing());
            auth.pause().stop().destroy();
        }
        idle();
    }

    /** Settings' cloud row, then the provider's row and its sign-in step as user name. */
    private SettingActivity signIn(int row, String name) {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_cloud).performClick();
        idle();
        pick(settings, row, name);
        // After sign-in the Settings cloud row shows the account's display name.
        assertEquals(name, text(settings, R.id.tv_cloud_info));
        return settings;
    }

    /** After a restart Settings shows the kept name; its row then signs out and clears all. */
    private void restartAndSignOut(int provider, String name, String type) {
        // Dropping the singletons acts as an app restart; the stored preferences remain, so
        // Settings must restore the provider and name from them.
        Fresh.install();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(provider, CloudStorageManager.getServiceProvider());
        assertEquals(type, prefs.getCloudType());
        assertEquals(name, text(settings, R.id.tv_cloud_info));
        settings.findViewById(R.id.ll_cloud).performClick();
        idle();
        // With an account signed in, tapping the row signs out and empties the provider, type and
        // user.
        assertEquals(0, CloudStorageManager.getServiceProvider());
        assertEquals("", prefs.getCloudType());
        assertEquals("", prefs.getCloudUser());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_cloud_not_login).getVisibility());
        // The provider is set back before checking login, so the check shows that the client's
        // credentials were cleared, not only the provider choice.
        CloudStorageManager.setServiceProvider(provider);
        assertFalse(CloudStorageManager.getInstance().isLoggedIn(settings));
    }

    @Test
    public void dropboxSignsInFromSettingsKeepsTheNameAndSignsOut() {
        signIn(DROPBOX, "Ann Drop");
        restartAndSignOut(1, "Ann Drop", "Dropbox");
    }

    @Test
    public void googleDriveSignsInFromSettingsKeepsTheNameAndSignsOut() {
        signIn(GOOGLE, "Ann Google");
        restartAndSignOut(3, "Ann Google", "Google");
    }

    @Test
    public void vdiskSignsInFromSettingsKeepsTheNameAndSignsOut() {
        signIn(VDISK, "Ann Wei");
        restartAndSignOut(5, "Ann Wei", "VDisk");
    }

    /** The main screen as the app starts it, with the network up and the device linked. */
    private void open() {
        // The first-run flags are marked as seen before the main screen is built, so it opens
        // straight into its usual state.
        prefs.setHasEula(true);
        prefs.setHasGuide(true);
        prefs.setHasTipGuide(true);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        idle();
        ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported, so the app takes its online upload path.
        shadowOf(net).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PhoneHost.connect();
    }

    /**
     * The main screen's camera button, a photo, and Save to PDF in the editor it opens; with no
     * provider yet the editor asks for one, here row, and signs in first.
     */
    private EditImageActivity saveToPdf(int row) {
        // A test that already opened the main screen keeps using that screen.
        if (main == null) {
            open();
        }
        main.findViewById(R.id.btn_camera).performClick();
        idle();
        // The camera and editor screens are each built from the intent the previous screen
        // started, so they get the app's own extras.
        Activity camera = Robolectric.buildActivity(CameraMainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        camera.findViewById(R.id.imageView_camera).performClick();
        idle();
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class,
                shadowOf(camera).getNextStartedActivity()).setup().get();
        idle();
        editor.findViewById(R.id.btn_save_to_pdf).performClick();
        idle();
        // With no provider chosen yet, Save to PDF opens the provider dialog in the editor, and
        // signing in there continues the save.
        pick(editor, row, "Ann");
        return editor;
    }

    /** The share-link packet queued for the device in 19-byte pieces; gives back its link. */
    private static String queued(int provider) {
        List<byte[]> queue;
        // The lock on the list guards the copy in case another thread adds pieces while it is
        // taken.
        synchronized (Global.mCCList) {
            queue = new ArrayList<>(Global.mCCList);
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        queue.forEach(joined::writeBytes);
        byte[] packet = joined.toByteArray();
        // Bytes 4 and 5 hold the link length in bytes, low byte first, and the UTF-16LE link
        // follows from offset 6. For example, a 22-character link gives 44 in byte 4 and 0 in byte
        // 5.
        String link = new String(packet, 6, (packet[4] & 0xff) | packet[5] << 8, StandardCharsets.UTF_16LE);
        // The expected packet is rebuilt from the decoded link and split at 19 bytes, so both the
        // number and the contents of the queued pieces must match.
        List<byte[]> pieces = CommonUtility.splitData(PacketManager.createSharedLinPacket(link, (byte) provider), 19);
        assertEquals(pieces.size(), queue.size());
        for (int i = 0; i < pieces.size(); i++) {
            assertArrayEquals(pieces.get(i), queue.get(i));
        }
        return link;
    }

    private static byte[] fetch(String link) throws Exception {
        try (InputStream in = new URL(link).openStream()) {
            return in.readAllBytes();
        }
    }

    private void savesUploadsAndQueuesTheLink(int row) throws Exception {
        EditImageActivity editor = saveToPdf(row);
        assertTrue(editor.isFinishing());
        // The PDF directory holds only the file this save wrote, so the first entry is that file.
        File pdf = new File(Global.SKSDDirPDFPath).listFiles()[0];
        // Drive reports progress only between its 256 KiB chunks; this PDF takes one
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg);
        // The progress text is the file name, a newline, a percentage and a newline. Drive is
        // exempt because a file under 256 KiB shows no progress between chunks.
        assertTrue(row == GOOGLE || progress.getText().toString().matches(pdf.getName() + "\\n\\d+%\\n"));
        // The file downloaded through the queued share link must match the saved PDF byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), fetch(queued(row)));
    }

    @Test
    public void dropboxUploadsTheSavedPdfIntoFoneSignAndQueuesItsLink() throws Exception {
        savesUploadsAndQueuesTheLink(DROPBOX);
        // The upload creates the app's folder in the account's directory on the Dropbox server.
        assertTrue(new File(servers[DROPBOX].account(token).dir, "FoneSign").isDirectory());
    }

    @Test
    public void googleDriveUploadsTheSavedPdfAndQueuesItsLink() throws Exception {
        savesUploadsAndQueuesTheLink(GOOGLE);
        // Drive stores no real directory, so its file list is read through its API and checked for
        // the folder's title.
        String files = new String(fetch(CloudHost.drive.rootUrl() + "drive/v2/files?access_token=" + token), StandardCharsets.UTF_8);
        assertTrue(files, files.contains("\"title\":\"FoneSign\""));
    }

    @Test
    public void vdiskUploadsTheSavedPdfIntoFoneSignAndQueuesItsLink() throws Exception {
        savesUploadsAndQueuesTheLink(VDISK);
        assertTrue(new File(servers[VDISK].account(token).dir, "FoneSign").isDirectory());
    }

    /** A PDF kept on the phone for later, as Save to PDF without network leaves it. */
    private byte[] pending() throws Exception {
        File pending = new File(Global.SKSDDirPDFPath, "pending.pdf");
        pending.getParentFile().mkdirs();
        byte[] pdf = "%PDF-1.3 pending".getBytes(StandardCharsets.US_ASCII);
        Files.write(pending.toPath(), pdf);
        // Storing the path in the preferences marks the file as pending, which makes the main
        // screen offer to send it.
        prefs.setPDFPath(pending.getPath());
        return pdf;
    }

    /** Yes to the main screen's offer to send the pending PDF. */
    private AlertDialog yes(int button) {
        main.findViewById(button).performClick();
        idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The offer is recognised by its message text, so a different dialog showing up here fails
        // the test.
        assertEquals(main.getString(R.string.str_upload_query), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return offer;
    }

    @Test
    public void thePendingPdfIsSentAfterAskingForAProviderAndSigningIn() throws Exception {
        byte[] pdf = pending();
        open();
        // With a PDF pending, the camera button asks to send it first; after yes, the main screen
        // shows the provider dialog.
        yes(R.id.btn_camera);
        pick(main, GOOGLE, "Ann");
        assertArrayEquals(pdf, fetch(queued(GOOGLE)));
        // Once sent, the pending path is cleared, and the screen moves on to the signature screen.
        assertEquals("", prefs.getPDFPath());
        assertEquals(SignatureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLinkKeptWhileTheMainScreenWasAwayIsSentLaterWithoutANewUpload() throws Exception {
        byte[] pdf = pending();
        open();
        yes(R.id.btn_start);
        // the sign-in screen comes over the main screen, which is away while the upload ends
        mainScreen.pause();
        pick(main, VDISK, "Ann");
        // Nothing is queued for the device while the main screen is away.
        assertTrue(Global.mCCList.isEmpty());
        mainScreen.resume();
        // On resume, the finished upload is remembered by its provider type.
        assertEquals("VDisk", prefs.getPrevCloudType());
        AlertDialog offer = yes(R.id.btn_start);
        // no upload dialog came up: the kept link went out as it was
        assertSame(offer, ShadowDialog.getLatestDialog());
        assertArrayEquals(pdf, fetch(queued(VDISK)));
        assertEquals("", prefs.getPDFPath());
        // Sending the kept link clears both the pending path and the remembered provider.
        assertEquals("", prefs.getPrevCloudType());
        assertEquals(SignatureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedUploadEndsWithTheFailedMessageAndQueuesNothing() throws Exception {
        // A 100-byte quota is smaller than any saved PDF, so each server refuses the upload.
        quota = 100;
        for (int row : new int[] {DROPBOX, GOOGLE, VDISK}) {
            // no provider chosen, as on a fresh install
            CloudStorageManager.setServiceProvider(0);
            prefs.setCloudType("");
            EditImageActivity editor = saveToPdf(row);
            assertEquals(editor.getString(R.string.cloud_upload_fail), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
            // After a failure the editor stays open, its dialog is dismissed and nothing is
            // queued. The server shows zero bytes used, so no partial file was kept.
            assertFalse(editor.isFinishing());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(Global.mCCList.isEmpty());
            assertEquals(0, servers[row].account(token).used());
        }
    }

    @Test
    public void theFolderIsCreatedOnceAndThenReusedWithMinusSix() {
        for (int row : new int[] {DROPBOX, GOOGLE, VDISK}) {
            // Each provider starts from a fresh state with no cloud type, so signing in begins
            // from the provider dialog.
            Fresh.install();
            prefs.setCloudType("");
            Activity settings = signIn(row, "Ann");
            Object[] first = answer(l -> CloudStorageManager.getInstance().createFolder(settings, "", "FoneSign", 5, l));
            Object[] second = answer(l -> CloudStorageManager.getInstance().createFolder(settings, "", "FoneSign", 5, l));
            assertEquals(0, first[0]);
            // A second create of the same name returns -6 together with the existing entry, which
            // has the same id and path as the first, instead of making a copy.
            assertEquals(-6, second[0]);
            CloudEntry[] folders = {(CloudEntry) first[1], (CloudEntry) second[1]};
            assertEquals(CloudEntry.TYPE_FOLDER, folders[1].mType);
            assertEquals(folders[0].mId + folders[0].mPath, folders[1].mId + folders[1].mPath);
        }
    }

    /** Runs one request and gives back its return code and object; 1 when nothing answered. */
    private static Object[] answer(java.util.function.Predicate<CloudListener> request) {
        // Starts at return code 1 with no object; if no callback arrives during the idle, that
        // value is what comes back.
        Object[] answer = {1, null};
        // The request call must return true, meaning it accepted the request; the result comes
        // only through `onReturn`.
        assertTrue(request.test(new CloudListener() {
            public void onProgress(int id, long progress, long total) {
            }

            public void onReturn(int id, int returnCode, String message, Object object) {
                answer[0] = returnCode;
                answer[1] = object;
            }
        }));
        idle();
        return answer;
    }

    @Test
    public void emptyOrMissingFoldersAndARevokedTokenAreAnswered() {
        CloudStorageManager cloud = CloudStorageManager.getInstance();
        Activity settings = signIn(GOOGLE, "Ann");
        CloudEntry folder = (CloudEntry) answer(l -> cloud.createFolder(settings, "", "FoneSign", 5, l))[1];
        // an empty folder, by entry and by path: found nothing, which is no failure
        assertArrayEquals(new Object[] {0, null}, answer(l -> cloud.getFolder(settings, folder, "Scans", 7, l)));
        assertArrayEquals(new Object[] {0, null}, answer(l -> cloud.getFolder(settings, "/FoneSign", "Scans", 7, l)));
        // a missing level of the path is not skipped
        assertEquals(-1, answer(l -> cloud.getFolder(settings, "/Scans/FoneSign", "Any", 7, l))[0]);

        Fresh.install();
        prefs.setCloudType("");
        Activity dropbox = signIn(DROPBOX, "Ann");
        CloudEntry file = (CloudEntry) answer(l -> cloud.createFolder(dropbox, "", "FoneSign", 5, l))[1];
        // The entry's type is changed to a file so that the share-link request is made for a file
        // entry.
        file.mType = "file";
        // Once the server revokes the token, both the folder request and the link request return
        // -3.
        servers[DROPBOX].revoke(token);
        assertEquals(-3, answer(l -> cloud.createFolder(dropbox, "", "Scans", 5, l))[0]);
        assertEquals(-3, answer(l -> cloud.createSharedLink(dropbox, file, 3, l))[0]);
    }

    /** The sign-in screen that login starts, with its account picker answered by name. */
    private static void pickAccount(ActivityController<CloudStorageActivity> auth, String name) {
        // The picker is the next activity started for a result by the sign-in screen, answered
        // with the given account name, which may be empty.
        Intent picker = shadowOf(auth.get()).getNextStartedActivityForResult().intent;
        shadowOf(auth.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
        idle();
        assertTrue(auth.get().isFinishing());
        auth.pause().stop().destroy();
    }

    @Test
    public void aGoogleSignInOutlivesARotationFailsWithoutANameAndCanTakeAnotherAccount() {
        // the provider dialog, rotated: a tap on a row closes it
        ActivityController<SettingActivity> rotated = Robolectric.buildActivity(SettingActivity.class).setup();
        rotated.get().findViewById(R.id.ll_cloud).performClick();
        idle();
        // After the activity is recreated, the dialog is found again by its tag in the new
        // instance, and a row tap there must still close it.
        ListView rows = ((CloudDialog) rotated.recreate().get().getSupportFragmentManager().findFragmentByTag("CloudDialog"))
                .getDialog().findViewById(R.id.listview);
        rows.performItemClick(rows.getAdapter().getView(GOOGLE, null, rows), GOOGLE, GOOGLE);
        idle();
        assertNull(rotated.get().getSupportFragmentManager().findFragmentByTag("CloudDialog"));
        CloudStorageManager cloud = CloudStorageManager.getInstance();
        Activity settings = signIn(GOOGLE, "Ann");
        Object[] login = answer(l -> cloud.login(settings, settings, 0, l));
        ActivityController<CloudStorageActivity> auth = Robolectric.buildActivity(CloudStorageActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        // a rotation while the account picker is up reports nothing
        auth.recreate();
        assertEquals(1, login[0]);
        // An empty account name ends the login with -1.
        pickAccount(auth, "");
        assertEquals(-1, login[0]);
        // signing in again as Bob without signing out: Drive then speaks for Bob
        Account bob = CloudHost.addGoogleAccount(settings, "bob@example.com", "Bob");
        Object[] again = answer(l -> cloud.login(settings, settings, 0, l));
        pickAccount(Robolectric.buildActivity(CloudStorageActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup(), bob.name);
        assertEquals(0, again[0]);
        // The drive information shows the second account's display name, which proves later
        // requests use the new token.
        assertEquals("Bob", ((CloudInfo) answer(l -> cloud.getDriveInfo(settings, 2, l))[1]).mDisplayName);
    }

    @Test
    public void theShareLinkPacketCarriesTheLinkAndTheProviderByte() {
        String link = "http://127.0.0.1/s/abc";
        byte[] packet = PacketManager.createSharedLinPacket(link, (byte) VDISK);
        byte[] data = link.getBytes(StandardCharsets.UTF_16LE);
        // The header is 2, 2, 9, the provider byte, and the two-byte length. The 22-character link
        // is 44 bytes in UTF-16LE, so the length is 44, 0.
        assertArrayEquals(new byte[] {2, 2, 9, VDISK, (byte) data.length, 0}, Arrays.copyOf(packet, 6));
        assertEquals(link, new String(packet, 6, data.length, StandardCharsets.UTF_16LE));
        byte checksum = 0;
        // The byte after the link is the XOR of every byte before it, header included.
        for (int i = 0; i < 6 + data.length; i++) {
            checksum ^= packet[i];
        }
        assertEquals(checksum, packet[6 + data.length]);
    }
}
