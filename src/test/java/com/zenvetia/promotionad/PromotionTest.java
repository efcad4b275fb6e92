/*
 * Runs the promotion page and its order screen in Robolectric against a local store server, with
 * the default time zone set to Taipei unless a test changes it. Each test starts from a fresh
 * install and empty server logs. Tests reach the page the way the app does, through the Settings
 * row. `order()` fills in the order screen up to its review step, and `await` polls the main
 * looper until an answer from a background request has arrived. Some tests drive the screens; the
 * others call the order builder and the store utility directly and check the bytes and requests
 * they produce.
 */
package com.zenvetia.promotionad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvetia.host.PhoneHost;
import com.zenvetia.signking.Fresh;
import com.zenvetia.signking.main.SettingActivity;
import com.zenvetia.signking.main.SettingsTest;
import com.zenvetia.supermarket.JNISDK_SUPERMARKET;
import com.zenvetia.supermarket.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * Taken when the test instance is built, before `setUp` changes the default, so `tearDown` can
     * put back the zone the JVM had.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Statics outlive each test, so the app singletons are dropped first; the server's logs
        // are static lists that still hold entries from earlier tests.
        Fresh.install();
        PhoneHost.start();
        StoreServer.start();
        StoreServer.checks.clear();
        StoreServer.orders.clear();
        StoreServer.refused.clear();
        // Taipei makes the page take its Taiwan branch; a test that needs the other branch
        // overrides this after setup.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // PRICE is a static that one test lowers, so it is reset here; otherwise later order
        // totals would be wrong.
        PPMarketOrder.PRICE = 1590;
    }

    /** The main screen's settings button, then More apps: the promotion page as the app opens it. */
    private PromotionAdActivity moreApps() {
        // Row 2 of Settings is expected to start the page for a result with request code 200 and
        // `activation_mode_key` false. The page is then built from that same intent so that it
        // gets the app's extras.
        SettingActivity settings = SettingsTest.open();
        SettingsTest.tap(settings, 2);
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(200, started.requestCode);
        assertFalse(started.intent.getBooleanExtra("activation_mode_key", true));
        return Robolectric.buildActivity(PromotionAdActivity.class, started.intent).setup().get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each try runs the queued main-thread work and sleeps 10 ms. The test fails after 1001
        // tries, about ten seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1000) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void counterShowsCountsDownOrNeverShows() {
        // Each pair is the stored counter and the counter after the page opens. Stored 0 shows the
        // page and leaves 0. Stored 3 closes the page at once and leaves 2. Stored -1 closes it
        // and stays -1.
        int[][] cases = {{0, 0}, {3, 2}, {-1, -1}}; // stored counter, counter after
        for (int[] c : cases) {
            PreferenceUtils.setRemindMeLater(c[0], RuntimeEnvironment.getApplication());
            PromotionAdActivity page = moreApps();
            // The page finishes at once whenever the stored counter is not zero, whether it is
            // counting down or negative.
            assertEquals(c[0] != 0, page.isFinishing());
            assertEquals(c[1], (int) PromotionAdSetting.readRemindMeLaterCounter(page));
        }
        // Without the package name the page ends with that reason, and the counter is left as it was.
        PreferenceUtils.setRemindMeLater(3, RuntimeEnvironment.getApplication());
        // The intent has a name and a version but no package name, so the page ends before it
        // reads or changes the counter.
        Intent named = new Intent().putExtra(PromotionAdActivity.EXTRA_KEY.APP_NAME, "FoneSign")
                .putExtra(PromotionAdActivity.EXTRA_KEY.APP_VERSION, "1.1.0");
        PromotionAdActivity page = Robolectric.buildActivity(PromotionAdActivity.class, named).setup().get();
        assertEquals(PromotionAdActivity.ERROR_CODE.PACKAGE_NAME_REQUIRED, shadowOf(page).getResultIntent()
                .getExtras().get(PromotionAdActivity.RETURN_KEY.CANCELED_REASON));
        assertEquals(3, (int) PromotionAdSetting.readRemindMeLaterCounter(page));
    }

    @Test
    public void outsideTaiwanTheCheckRunsAndTheAdAddressLoads() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        PromotionAdActivity page = moreApps();
        WebView web = page.findViewById(R.id.ad_webView);
        // The URL is loaded only after the store check answers, so one idle pass is not enough.
        await(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Outside Taiwan exactly one check request reaches the server before the address loads.
        assertEquals(1, StoreServer.checks.size());
        assertEquals("http://mobile.vendor.example/index.asp?OSType=Android&OSV=15&SWV=1.1.0"
                + "&Product=com.zenvetia.signking&lang-ver=US&Regional=US", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void inTaiwanSixImagesShowAndTwoOfThemOpenTheOrderScreen() {
        PromotionAdActivity page = moreApps();
        // In Taiwan the button row is hidden and the six-image layout is shown instead.
        assertEquals(View.GONE, page.findViewById(R.id.ad_button_linerlayout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ad_viatalk_info_layout).getVisibility());
        int[] images = {R.id.ad_viatalk_info_image1, R.id.ad_viatalk_info_image2, R.id.ad_viatalk_info_image3,
                R.id.ad_viatalk_info_image4, R.id.ad_viatalk_info_image5, R.id.ad_viatalk_info_image6};
        for (int id : images) {
            assertNotNull(((ImageView) page.findViewById(id)).getDrawable());
        }
        // Only the second and sixth images are tried here; each tap must start the order screen.
        for (int id : new int[] {images[1], images[5]}) {
            page.findViewById(id).performClick();
            assertEquals(PPMarketActivity.class.getName(),
                    shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
        // The Taiwan branch never calls the store check.
        assertEquals(0, StoreServer.checks.size());
    }

    /** Opens the order screen from image 2 and fills in every step up to the review. */
    private PPMarketActivity order() {
        PromotionAdActivity page = moreApps();
        page.findViewById(R.id.ad_viatalk_info_image2).performClick();
        PPMarketActivity market = Robolectric.buildActivity(PPMarketActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        click(market, R.id.pp_market_explanation_button);
        click(market, R.id.ppmarket_product_count_button);
        // This picks the second entry of the count dialog; the later tests show it yields a count
        // of 2.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        type(market, R.id.ppmarket_customer_name_editText, "Lin Mei");
        type(market, R.id.ppmarket_customer_phone_editText, "0912345678");
        click(market, R.id.ppmarket_business_number_button);
        type(market, R.id.ppmarket_business_number_editText, "12345678");
        type(market, R.id.ppmarket_business_name_editText, "Mei Trading");
        click(market, R.id.ppmarket_insert_note_button);
        type(market, R.id.ppmarket_note_editText, "after 5pm");
        // Step one stays disabled with every field filled until the terms checkbox is ticked.
        assertFalse(market.findViewById(R.id.ppmarket_step1_next).isEnabled());
        click(market, R.id.ppmarket_treaty_checkbox);
        click(market, R.id.ppmarket_step1_next);
        type(market, R.id.ppmarket_family_store_number_editText, "016785");
        click(market, R.id.ppmarket_step2_next);
        return market;
    }

    /**
     * Idling after the tap lets any dialog or step change posted by the click take effect before
     * the next step looks for its views.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aSentOrderIsPlacedUnpaidAndTheFinishMessageShows() throws Exception {
        PPMarketActivity market = order();
        // Two items at the default PRICE of 1590 give 3180.
        assertEquals("NT$ 3180", text(market, R.id.ppmarket_order_total_price));
        assertEquals("Mei Trading", text(market, R.id.ppmarket_order_business_title));
        click(market, R.id.ppmarket_step3_next);
        // The finish message view exists only after the server answers the send, so the test polls
        // for it.
        await(() -> market.findViewById(R.id.pp_finish_message_textview) != null);
        assertTrue(text(market, R.id.pp_finish_message_textview).contains("Your order has been placed."));
        Map<String, String> placed = StoreServer.orders.get(0);
        assertEquals("placed", placed.get("state"));
        assertEquals("false", placed.get("paid"));
        assertEquals("3180", placed.get(JNISDK_SUPERMARKET.PP_INFO_Price));
        assertEquals("2", placed.get(JNISDK_SUPERMARKET.PP_INFO_BuyCount));
        assertEquals("016785", placed.get(JNISDK_SUPERMARKET.PP_INFO_StoreNo));
        assertEquals("12345678", placed.get(JNISDK_SUPERMARKET.PP_INFO_UN));
    }

    @Test
    public void aRefusedOrderShowsTheSendFailedMessage() throws Exception {
        // The server compares the price in the order with its own and refuses any mismatch,
        // logging the reason "price".
        PPMarketOrder.PRICE = 1000; // not the store's price
        PPMarketActivity market = order();
        click(market, R.id.ppmarket_step3_next);
        // The progress dialog stays up while the send is pending; once a different dialog replaces
        // it, the answer has been handled.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("The order could not be sent. Try again later.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(StoreServer.orders.isEmpty());
        assertEquals("price", StoreServer.refused.get(0));
    }

    @Test
    public void anOrderIsItsKeyValueLinesWithTheTotalPrice() {
        PPMarketOrder.Builder builder = new PPMarketOrder.Builder();
        builder.setProductName("ViaTalk");
        builder.setProductCount(3);
        builder.setCustomerName("Lin");
        builder.setCustomerPhone("0912");
        builder.setFamilyStoreNumber("016785");
        builder.setNote("a\nb");
        byte[] encoded = SuperStoreUtility.getEncodeData(builder.create());
        // The encoding is hex text, two characters per byte, and the last eight characters are not
        // decoded. For example, 208 characters give (208 - 8) / 2 = 100 bytes.
        byte[] lines = new byte[(encoded.length - 8) / 2];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (byte) Integer.parseInt(new String(encoded, 2 * i, 2), 16);
        }
        // The price is the count times PRICE: 3 × 1590 = 4770. Unset fields still appear with
        // empty values. The newline in the note is written as a backslash and n, so the note stays
        // on one line.
        assertEquals("PP_INFO_CMD:PP_CMD_order\nPP_INFO_ProductName:ViaTalk\nPP_INFO_Price:4770\n"
                + "PP_INFO_BuyCount:3\nPP_INFO_UserName:Lin\nPP_INFO_UserMobile:0912\nPP_INFO_Need_UN:false\n"
                + "PP_INFO_UN:\nPP_INFO_UN_Title:\nPP_INFO_StoreNo:016785\nPP_INFO_Info:\nPP_INFO_UserMemo:a\\nb\n",
                new String(lines));
    }

    @Test
    public void theCheckAddsCcToTheStoreAddress() {
        // The check succeeds and adds cc=1 to its request path. Sending data with a null payload
        // returns false.
        assertTrue(SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Check, null));
        assertEquals("/ez?v=100&cc=1", StoreServer.checks.get(0));
        assertFalse(SuperStoreUtility.executeCommand(SuperStoreUtility.Command_Send_Data, null));
    }
}
