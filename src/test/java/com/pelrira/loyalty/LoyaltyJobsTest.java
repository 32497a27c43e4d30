/*
 * Robolectric tests for the tabs screen, clinic and product QR scanning, the after-scan screen,
 * loyalty cards and their history, referral points, the web pages and ShopAdapter. member() adds a
 * user to the backend, optionally with a range-1 card and its scans, logs in and grants camera
 * access. clinic(), product() and scanProduct() then drive scan(). scan() builds the QRCodeScanner
 * that the tabs started and feeds its camera preview a frame holding a QR code drawn by zxing. It
 * then hands the scanner's result back to the tabs. Outcomes are checked through SCAN_LEFT in the
 * preferences, the backend rows, the local models and the screens' views.
 */
package com.pelrira.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrira.loyalty.activities.AfterScanActivity;
import com.pelrira.loyalty.activities.HistoryActivity;
import com.pelrira.loyalty.activities.LoyaltyCardActivity;
import com.pelrira.loyalty.activities.LoyaltyTabActivity;
import com.pelrira.loyalty.activities.OldCardActivity;
import com.pelrira.loyalty.activities.RefPointsDetailsActivity;
import com.pelrira.loyalty.activities.WebActivity;
import com.pelrira.loyalty.custom_views.LoyaltyCardView;
import com.pelrira.loyalty.miscellaneous.QRCodeScanner;
import com.pelrira.loyalty.adapters.ShopAdapter;
import com.pelrira.loyalty.classes.LoyaltyCard;
import com.pelrira.loyalty.classes.Offer;
import com.pelrira.loyalty.classes.UserEntry;
import com.pelrira.loyalty.models.ClinicModel;
import com.pelrira.loyalty.models.LoyaltyCardModel;
import com.pelrira.loyalty.models.ScanModel;
import com.pelrira.loyalty.models.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.BackendStandIn;

public class LoyaltyJobsTest extends TestSupport {

    /** A label's text while it shows, else "". */
    private static String shown(View row, int id) {
        // A hidden label counts as "", so history rows can be compared as plain text whatever
        // their visibility.
        TextView label = row.findViewById(id);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    private static String userId(Activity tabs) {
        // The user id comes from the USER extra that the tabs were started with.
        return ((UserEntry) tabs.getIntent().getSerializableExtra("USER")).user_id;
    }

    /**
     * The arguments alternate key and value. Keys must be Strings, and an odd count makes the last
     * key read past the end of the array.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Object checkResult(String qrCode) {
        Map<String, Object> scan = row("scan", "qr_code", qrCode);
        // The result is null when the backend has no scan with that code.
        return scan == null ? null : scan.get("check_result");
    }

    /** A server account with referral points and a range-1 card of these scans, if any, on the tabs. */
    private static LoyaltyTabActivity member(String email, String refPoints, String... checkResults) {
        long now = System.currentTimeMillis();
        // All values are passed as strings, including the referral points and the times.
        long user = BackendStandIn.insert("user", map("role_id", "1", "country_id", "1", "referral_code", "FRIEND22",
                "username", email, "password", PASSWORD, "email_address", email, "first_name", "Ann", "last_name", "Smith",
                "ref_points_earned", refPoints, "created_on", "" + now, "modified_on", "" + now));
        // The card is created only when scans are given. Each scan gets its own code by index and
        // a scanned_on of now plus its index, so later arguments count as newer scans.
        if (checkResults.length > 0) {
            long card = BackendStandIn.insert("loyalty_card", map("user_id", "" + user, "product_range_id", "1",
                    "created_on", "" + now, "completed_on", "0", "modified_on", "" + now));
            for (int i = 0; i < checkResults.length; i++)
                BackendStandIn.insert("scan", map("clinic_id", "1", "product_id", "2", "loyalty_card_id", "" + card,
                        "qr_code", "10199" + i, "scanned_on", "" + (now + i), "check_result", checkResults[i], "modified_on", "" + now));
        }
        Activity sync = loginFromStart(email, PASSWORD);
        // Without a card, the sync leads to the old card screen, whose continue button opens the
        // tabs. With a card, the sync opens the tabs directly.
        if (checkResults.length == 0) {
            sync = next(sync, OldCardActivity.class);
            click(sync, R.id.continueButton);
        }
        LoyaltyTabActivity tabs = next(sync, LoyaltyTabActivity.class);
        // Camera access is granted only once the tabs are open, so the scan buttons start the
        // scanner instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return tabs;
    }

    /** The camera frame the scanner sees: the QR code of text as NV21 bytes of the preview size. */
    private static byte[] frame(Camera camera, String text) {
        // The QR matrix is drawn at the camera's preview size, so each pixel of the frame maps to
        // one matrix cell.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr;
        try {
            qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        } catch (WriterException e) {
            // The checked exception becomes an AssertionError, so a failed encode fails the test
            // without a throws clause.
            throw new AssertionError(e);
        }
        // NV21 holds width*height luma bytes, followed by half as many interleaved chroma bytes. A
        // 640x480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // A value of 128 is neutral chroma, so the frame is pure grey. The luma loop then
        // overwrites the first width*height bytes.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        return nv21;
    }

    /** Takes the scanner the tabs started, shows its camera the code and hands its result back. */
    private static void scan(LoyaltyTabActivity tabs, String code) {
        // The scanner must be the next activity the tabs started; its intent is used both to build
        // it and to route its result back.
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(QRCodeScanner.class.getName(), started.getComponent().getClassName());
        QRCodeScanner scanner = Robolectric.buildActivity(QRCodeScanner.class, started).setup().get();
        // The camera is read from the scanner's field, so the frame goes through the same preview
        // callback the scanner registered.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(frame(camera, code));
        // The scanner must finish after decoding a single frame.
        assertTrue(scanner.isFinishing());
        shadowOf(tabs).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Idling the main looper runs the work the tabs posted on receiving the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LoyaltyTabActivity clinic(LoyaltyTabActivity tabs) {
        click(tabs, R.id.scanClinicButton);
        scan(tabs, "VETBE00001");
        return tabs;
    }

    /** Taps the product button once the session shows it and scans the code. */
    private static void product(LoyaltyTabActivity tabs, String code) {
        // The product button shows only once a clinic session is running.
        waitFor(() -> view(tabs, R.id.scanProductButton).getVisibility() == View.VISIBLE);
        click(tabs, R.id.scanProductButton);
        scanProduct(tabs, code);
    }

    /** Scans a product once the scan tab holds its token (a user aims the camera for a while). */
    private static void scanProduct(LoyaltyTabActivity tabs, String code) {
        // The scan tab's token is set some time after the session starts. Scanning before that
        // point would not test the normal path.
        Object scanTab = ReflectionHelpers.getField(tabs, "scanFragment");
        waitFor(() -> ReflectionHelpers.getField(scanTab, "token") != null);
        scan(tabs, code);
    }

    private static AfterScanActivity afterScan(LoyaltyTabActivity tabs, int result) {
        AfterScanActivity after = next(tabs, AfterScanActivity.class);
        // The default of 99 tells a missing extra apart from the real results 1 and -1.
        assertEquals(result, after.getIntent().getIntExtra("SCAN_RESULT", 99));
        return after;
    }

    private static void assertResult(Activity after, int image, int title, int subtitleVisibility) {
        // Images are compared by the resource id their drawable was created from.
        assertEquals(image, shadowOf(((ImageView) view(after, R.id.resultImage)).getDrawable()).getCreatedFromResId());
        assertEquals(string(title), text(after, R.id.titleLabel));
        assertEquals(subtitleVisibility, view(after, R.id.subtitleLabel).getVisibility());
    }

    // Tabs, version label, the one-time new-version message, the sync after 30 minutes away.
    @Test
    public void tabsShowTheirTitlesVersionMessageAndResyncAfterHalfAnHour() {
        LoyaltyTabActivity tabs = tabsFromStart("tabs@example.com");
        TabLayout tabLayout = (TabLayout) view(tabs, R.id.myTabLayout);
        assertEquals(3, tabLayout.getTabCount());
        // The third tab's title is tab_3, not tab_2.
        int[] titles = {R.string.tab_0, R.string.tab_1, R.string.tab_3};
        int[] icons = {R.drawable.home, R.drawable.qr_code_button, R.drawable.settings_icon};
        for (int i = 0; i < 3; i++) {
            assertEquals(string(titles[i]), tabLayout.getTabAt(i).getText().toString());
            assertEquals(icons[i], shadowOf(tabLayout.getTabAt(i).getIcon()).getCreatedFromResId());
        }
        assertEquals("v1.4.5", text(tabs, R.id.versionNameTextView));

        // The flag makes the next resume show the message. After the dialog is dismissed, a
        // further resume shows no new dialog, so the latest dialog is the dismissed one and no
        // longer showing.
        prefs().edit().putBoolean("DISPLAY_NEW_VERSION_MESSAGE_1", true).commit();
        pauseAndResume(tabs);
        assertEquals(string(R.string.new_app_version_msg_1), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        pauseAndResume(tabs);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A clinic added on the server arrives with the sync that a resume after 31 minutes starts.
        BackendStandIn.insert("clinic", map("country_id", "1", "qr_code", "VETBE00002", "name", "New Clinic",
                "modified_on", "" + System.currentTimeMillis()));
        // A resume right after a pause does not sync, so the new clinic is not yet known locally.
        pauseAndResume(tabs);
        assertNull(ClinicModel.getFromQrCode("VETBE00002"));
        // A pause stamped 31 minutes earlier (1,860,000 ms) is more than the half hour, so this
        // resume starts a sync that pulls the clinic.
        prefs().edit().putLong("app_paused_at", System.currentTimeMillis() - 31 * 60 * 1000).commit();
        pauseAndResume(tabs);
        waitFor(() -> ClinicModel.getFromQrCode("VETBE00002") != null);
    }

    // A camera frame with the clinic's code starts a session, also in tabs made anew (a rotation).
    @Test
    public void clinicScanStartsASession() {
        Intent member = member("clinic@example.com", "0").getIntent();
        // recreate() builds the tabs anew, as a rotation does, before the clinic is scanned.
        LoyaltyTabActivity tabs = clinic(Robolectric.buildActivity(LoyaltyTabActivity.class, member).setup().recreate().get());
        assertEquals("Central Vet Clinic", text(tabs, R.id.textViewClinicName));
        // A session allows 5 product scans; the countdown text shows these together with the time
        // left.
        assertEquals(5, prefs().getInt("SCAN_LEFT", 0));
        waitFor(() -> text(tabs, R.id.textViewScanLeft).startsWith("You can scan 5 more products. Time left: 4:"));
        assertEquals(View.VISIBLE, view(tabs, R.id.scanProductButton).getVisibility());
    }

    // The tabs go (left, or recreated as the phone turns) during a session: nothing crashes after them.
    @Test
    public void sessionCountdownEndsWithTheTabs() throws InterruptedException {
        LoyaltyTabActivity tabs = clinic(member("leave@example.com", "0"));
        waitFor(() -> view(tabs, R.id.scanProductButton).getVisibility() == View.VISIBLE);
        // The handler catches an exception from any thread after the tabs are gone. The earlier
        // handler is restored in finally so that later tests keep it.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // The tabs are paused, stopped and destroyed while the countdown is running. The 2500
            // ms sleep lets further ticks fall after the destroy.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(tabs);
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(tabs);
            Thread.sleep(2500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    // The clinic scan's branches: no camera permission yet, a wrong length, an unknown clinic, a distributor link.
    @Test
    public void clinicScanAsksForTheCameraAndRefusesBadCodes() {
        LoyaltyTabActivity tabs = tabsFromStart("badclinic@example.com");
        click(tabs, R.id.scanClinicButton);
        // Without permission, tapping the button only requests the camera, which Robolectric
        // records as a started permission activity.
        assertEquals(Manifest.permission.CAMERA, shadowOf(tabs).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(tabs).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        click(tabs, R.id.scanClinicButton);
        // A code one character shorter than the clinic code is refused with clinic_scan_error_1.
        scan(tabs, "VETBE0001");
        assertEquals(string(R.string.clinic_scan_error_1), dialogMessage());
        click(tabs, R.id.scanClinicButton);
        // A code of the right form that matches no clinic gives clinic_scan_error_2, and no
        // session starts, so SCAN_LEFT stays 0.
        scan(tabs, "VETBE99999");
        assertEquals(string(R.string.clinic_scan_error_2), dialogMessage());
        assertEquals(0, prefs().getInt("SCAN_LEFT", 0));
        click(tabs, R.id.scanClinicButton);
        // A link carrying the clinic code in its qr_code parameter opens the same clinic and
        // session as the bare code.
        scan(tabs, "https://vets.example/clinic?qr_code=VETBE00001");
        assertEquals("Central Vet Clinic", text(tabs, R.id.textViewClinicName));
        assertEquals(5, prefs().getInt("SCAN_LEFT", 0));
    }

    // A product tag in a session: a new card, the scan checked and pushed, one scan less.
    @Test
    public void productScanSavesChecksAndPushesTheScan() {
        LoyaltyTabActivity tabs = clinic(member("product@example.com", "0"));
        product(tabs, "2010000001");
        afterScan(tabs, 1);
        // One accepted product takes SCAN_LEFT from 5 to 4.
        assertEquals(4, prefs().getInt("SCAN_LEFT", 0));
        waitFor(() -> text(tabs, R.id.textViewScanLeft).startsWith("You can scan 4 more"));
        // The server validated the scan (its code now used), on a new range-2 card of the user.
        waitFor(() -> "1".equals(checkResult("2010000001")));
        // The backend marks the code as used and validates the scan. Because the user had no card,
        // the scan sits on a new range-2 card for product 4.
        assertEquals(1, row("codes", "qr_code", "2010000001").get("used"));
        Map<String, Object> scan = row("scan", "qr_code", "2010000001");
        assertEquals("4", scan.get("product_id"));
        Map<String, Object> card = row("loyalty_card", "id", (String) scan.get("loyalty_card_id"));
        assertEquals(userId(tabs) + " 2", card.get("user_id") + " " + card.get("product_range_id"));
    }

    // The product scan's refusals: a code used on the server, a code scanned before, a tag of no product.
    @Test
    public void productScanRefusesUsedRepeatedAndUnknownCodes() {
        // The code is already marked used on the backend before the session starts.
        BackendStandIn.insert("codes", map("qr_code", "1010000009", "used", 1));
        LoyaltyTabActivity tabs = clinic(member("refused@example.com", "0"));
        product(tabs, "1010000009");
        // The used code gets result -1, the error image and a visible subtitle.
        AfterScanActivity after = afterScan(tabs, -1);
        assertResult(after, R.mipmap.scan_error, R.string.error_msg_title, View.VISIBLE);
        assertEquals(string(R.string.clinic_scan_error_1), text(after, R.id.subtitleLabel));
        // The server's check then drops the used code's scan.
        waitFor(() -> !ScanModel.checkIfQrCodeAlreadyScanned("1010000009"));

        // A code is accepted the first time, refused when scanned again, and a tag of no product
        // is also refused. Across the four product attempts, SCAN_LEFT goes from 5 to 3.
        product(tabs, "1010000001");
        afterScan(tabs, 1);
        product(tabs, "1010000001");
        afterScan(tabs, -1);
        product(tabs, "9990000001");
        afterScan(tabs, -1);
        assertEquals(3, prefs().getInt("SCAN_LEFT", 0));
    }

    // The no-sticker code, the message before the last scan, the redeem of a full card.
    @Test
    public void lastPointsOfACardAskFirstThenRedeemTheGift() throws InterruptedException {
        // The card starts with three validated scans, and oldCard is the user's first unfinished
        // card.
        LoyaltyTabActivity tabs = clinic(member("gift@example.com", "0", "1", "1", "1"));
        String oldCard = LoyaltyCardModel.getUnfinishedCards(userId(tabs)).get(0).loyalty_card_id;
        // The no-sticker code is accepted locally and reaches the backend under the code
        // NO_STICKER with check result "6".
        product(tabs, "VETBE00001_NOSTICKER");
        afterScan(tabs, 1);
        waitFor(() -> "6".equals(checkResult("NO_STICKER")));
        // The user takes a moment before the next tag: the check of the earlier scans has ended.
        letTheWorkerThreadsEnd();

        product(tabs, "1010000001");
        // Before this scan is taken, the tabs ask whether to go on, because a free gift is
        // available.
        assertEquals(string(R.string.free_gift_available_message), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        scanProduct(tabs, "1010000002");
        // The next scan asks for confirmation before redeeming the gift; by then SCAN_LEFT is
        // already 0.
        assertEquals(string(R.string.redeem_warning_message), dialogMessage());
        assertEquals(0, prefs().getInt("SCAN_LEFT", -1));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.redeem_success_message), dialogMessage());

        // The gift scan validated on the old card, now completed; a new empty range-1 card, on the server too.
        waitFor(() -> "3".equals(checkResult("1010000002")));
        assertEquals(oldCard, row("scan", "qr_code", "1010000002").get("loyalty_card_id"));
        waitFor(() -> !"0".equals(row("loyalty_card", "id", oldCard).get("completed_on")));
        // The new card's id starts with TEMP until the backend gives it its own id, so the test
        // waits before reading it.
        waitFor(() -> !LoyaltyCardModel.getUnfinishedCards(userId(tabs)).get(0).loyalty_card_id.startsWith("TEMP"));
        LoyaltyCard newCard = LoyaltyCardModel.getUnfinishedCards(userId(tabs)).get(0);
        // The new card is range 1, has no points and is not completed on the backend.
        assertEquals("1 0", newCard.product_range_id + " " + LoyaltyCardModel.getPointsOnLoyaltyCard(newCard.loyalty_card_id));
        assertEquals("0", row("loyalty_card", "id", newCard.loyalty_card_id).get("completed_on"));
    }

    // The after-scan screen: its result, the link to the loyalty cards, continue scanning.
    @Test
    public void afterScanShowsTheResultLinksToTheCardsAndContinues() {
        LoyaltyTabActivity tabs = clinic(member("after@example.com", "0"));
        product(tabs, "1010000001");
        AfterScanActivity after = afterScan(tabs, 1);
        // Success shows the check image with the subtitle invisible.
        assertResult(after, R.mipmap.scan_check_ok, R.string.scan_successful, View.INVISIBLE);

        click(after, R.id.goToLoyaltyCardButton);
        LoyaltyCardActivity cards = next(after, LoyaltyCardActivity.class);
        // The cards screen knows it was opened from a scan, and back from it returns to the tabs.
        assertTrue(cards.getIntent().getBooleanExtra("COMES_FROM_SCAN", false));
        cards.onBackPressed();
        next(cards, LoyaltyTabActivity.class);

        click(after, R.id.continueScanButton);
        assertTrue(after.isFinishing());
        // Continue finishes the after-scan screen. Its result brings the tabs to page 1, where a
        // second code is scanned without tapping the product button.
        shadowOf(tabs).receiveResult(after.getIntent(), shadowOf(after).getResultCode(), shadowOf(after).getResultIntent());
        assertEquals(1, ((ViewPager) view(tabs, R.id.viewPager)).getCurrentItem());
        scanProduct(tabs, "1010000002");
        afterScan(tabs, 1);

        // The result of a check that could not reach the server.
        after = Robolectric.buildActivity(AfterScanActivity.class, new Intent(tabs, AfterScanActivity.class)).setup().get();
        assertResult(after, R.mipmap.scan_unknown, R.string.afterscan_error_1, View.VISIBLE);
        click(after, R.id.closeButton);
        assertTrue(after.isFinishing());
    }

    // The unfinished card with its points drawn, its history.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loyaltyCardsShowTheirPointsAndHistory() {
        // The card holds five scans whose check results are given in order of scanned_on.
        LoyaltyTabActivity tabs = member("cards@example.com", "0", "1", "1", "6", "5", "1");
        click(tabs, R.id.homeButton2);
        // The screen pauses and resumes while its cards load: their answer waits for that here.
        LoyaltyCardActivity cards;
        // LocalBroadcastManager delivers under its receivers lock. Holding that lock makes a
        // broadcast sent from another thread wait until the screen has paused and resumed.
        synchronized (ReflectionHelpers.getField(LocalBroadcastManager.getInstance(tabs), "mReceivers")) {
            cards = next(tabs, LoyaltyCardActivity.class);
            pauseAndResume(cards);
        }
        ListView list = (ListView) view(cards, R.id.loyaltyListView);
        // The single unfinished card is listed, so the "no cards" label is gone.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, view(cards, R.id.noCardsLabel).getVisibility());
        View cell = list.getAdapter().getView(0, null, list);
        LoyaltyCardView card = cell.findViewById(R.id.loyaltyCardView);
        assertEquals(List.of(2, 2, 2, 2, 2, 0), card.points);
        // Three 52-pixel circles a line: validated ones green, the last one in the gift colour.
        Bitmap drawn = Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888);
        card.layout(0, 0, 400, 120);
        card.draw(new Canvas(drawn));
        // The first circle of the first line: its horizontal middle is x = 52 / 2 = 26, and y = 3
        // lies just inside its top edge.
        assertEquals(cards.getColor(R.color.point_validated), drawn.getPixel(26, 3));
        // The second line starts at y = 68 and its columns are 174 pixels apart, so (200, 71)
        // falls inside the middle circle.
        assertEquals(cards.getColor(R.color.point_validated), drawn.getPixel(174 + 26, 68 + 3));
        // The third column starts at 2 * 174 = 348, so (374, 71) is the last circle, drawn in the
        // gift colour.
        assertEquals(cards.getColor(R.color.point_gift_ready), drawn.getPixel(348 + 26, 68 + 3));

        assertTrue(cell.findViewById(R.id.history).performClick());
        HistoryActivity history = next(cards, HistoryActivity.class);
        ListView scans = (ListView) view(history, R.id.scanListView);
        // The history lists all five scans; the three newest are checked.
        waitFor(() -> scans.getAdapter().getCount() == 5);
        // Newest first: validated (with product and clinic), exchanged points, no sticker (with neither).
        String[] rows = new String[3];
        for (int i = 0; i < 3; i++) {
            View row = scans.getAdapter().getView(i, null, scans);
            rows[i] = ((TextView) row.findViewById(R.id.statusLabel)).getText() + "|" + shown(row, R.id.productLabel) + "|" + shown(row, R.id.clinicLabel);
        }
        // A validated scan shows both product and clinic. The other two rows show neither, since
        // their labels are hidden.
        assertEquals(List.of(string(R.string.scan_check_result_1) + "|Range A 30 tablets|Central Vet Clinic",
                string(R.string.scan_check_result_4) + "||", string(R.string.scan_check_result_5) + "||"), List.of(rows));
    }

    // Referral points: code and points, share, how-to, exchange for loyalty points.
    @Test
    public void referralPointsShareAndExchange() {
        LoyaltyTabActivity tabs = member("friends@example.com", "25", "1", "1", "1");
        click(tabs, R.id.homeButton3);
        RefPointsDetailsActivity ref = next(tabs, RefPointsDetailsActivity.class);
        assertEquals("FRIEND22", text(ref, R.id.refCodeTextView));
        assertEquals(string(R.string.myhappyfriend_available_points, 25), text(ref, R.id.textViewPoints));

        click(ref, R.id.shareButton);
        // Share starts a chooser whose EXTRA_INTENT is the SEND intent carrying the code sentence.
        Intent send = shadowOf(ref).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(string(R.string.share_code_sentence, "FRIEND22"), send.getStringExtra(Intent.EXTRA_TEXT));

        click(ref, R.id.howToButton);
        WebActivity howTo = next(ref, WebActivity.class);
        assertEquals("https://www.petportal-be.example/my-happy-friends",
                shadowOf((WebView) view(howTo, R.id.myWebView)).getLastLoadedUrl());

        // 25 points at 10 a loyalty point: 2 loyalty points for 20.
        click(ref, R.id.buttonExchange);
        // 25 referral points at 10 per loyalty point buy 2 loyalty points for 20, which leaves 5.
        assertEquals(string(R.string.myhappyfriends_exchange_confirmation_message, 2, 20), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.myhappyfriend_available_points, 5), text(ref, R.id.textViewPoints));
        String card = LoyaltyCardModel.getUnfinishedCards(userId(tabs)).get(0).loyalty_card_id;
        // The card had 3 points, so the exchange brings it to 5.
        assertEquals(5, LoyaltyCardModel.getPointsOnLoyaltyCard(card));
        waitFor(() -> "5".equals(row("user", "id", userId(tabs)).get("ref_points_earned")));
        // The backend gets one scan with check result "5" for each loyalty point bought.
        waitFor(() -> BackendStandIn.rows("scan").stream()
                .filter(scan -> card.equals(scan.get("loyalty_card_id")) && "5".equals(scan.get("check_result"))).count() == 2);
    }

    // Loyalty cards and referral points without a card: no card listed, no exchange; with a card, too few points.
    @Test
    public void withoutACardNothingIsListedOrExchanged() {
        // Five referral points and no card: no card is listed, and the exchange is refused with
        // referral_error_msg_1.
        LoyaltyTabActivity tabs = member("nocard@example.com", "5");
        click(tabs, R.id.homeButton2);
        LoyaltyCardActivity cards = next(tabs, LoyaltyCardActivity.class);
        waitFor(() -> view(cards, R.id.noCardsLabel).getVisibility() == View.VISIBLE);
        click(tabs, R.id.homeButton3);
        RefPointsDetailsActivity ref = next(tabs, RefPointsDetailsActivity.class);
        click(ref, R.id.buttonExchange);
        assertEquals(string(R.string.referral_error_msg_1), dialogMessage());

        // Once a scan has created a card, 5 points are still fewer than the 10 that one loyalty
        // point costs.
        product(clinic(tabs), "1010000001");
        afterScan(tabs, 1);
        click(ref, R.id.buttonExchange);
        assertEquals(string(R.string.myhappyfriends_not_enough_points_error_message), dialogMessage());
    }

    /** The web screen's arrows that show. */
    private static String arrows(Activity web) {
        // Both arrows showing give "prevnext"; none gives "".
        return (view(web, R.id.prevButton).getVisibility() == View.VISIBLE ? "prev" : "")
                + (view(web, R.id.nextButton).getVisibility() == View.VISIBLE ? "next" : "");
    }

    // The portal home and FAQ in the user's locale; back, forward and close.
    @Test
    @Config(qualifiers = "fr-rBE")
    public void webPagesLoadInTheLocaleWithBackForwardAndClose() {
        LoyaltyTabActivity tabs = member("web@example.com", "0");
        click(tabs, R.id.homeButton5);
        // With the fr-rBE locale, the home page loads under the fr path.
        WebView home = (WebView) view(next(tabs, WebActivity.class), R.id.myWebView);
        assertEquals("https://www.petportal-be.example/fr/featured-app", shadowOf(home).getLastLoadedUrl());
        click(tabs, R.id.homeButton6);
        WebActivity faq = next(tabs, WebActivity.class);
        WebView web = (WebView) view(faq, R.id.myWebView);
        String faqUrl = "https://www.petportal-be.example/faq";
        assertEquals(faqUrl, shadowOf(web).getLastLoadedUrl());

        // The engine's part: the user followed a link from the FAQ and that page finished loading.
        ShadowWebView engine = shadowOf(web);
        // With two history entries and the second one loaded, only the back arrow shows.
        engine.pushEntryToHistory(faqUrl);
        engine.pushEntryToHistory(faqUrl + "/pets");
        engine.getWebViewClient().onPageFinished(web, faqUrl + "/pets");
        assertEquals("prev", arrows(faq));
        click(faq, R.id.prevButton);
        assertEquals(1, engine.getGoBackInvocations());
        // After going back to the first page, only the forward arrow shows.
        engine.getWebViewClient().onPageFinished(web, faqUrl);
        assertEquals("next", arrows(faq));
        click(faq, R.id.nextButton);
        assertEquals(1, engine.getGoForwardInvocations());

        // A page whose certificate fails is not shown, whichever button the user taps.
        boolean[] proceeded = {false};
        // The handler records proceed(). Whichever of the dialog's buttons is visible gets tapped,
        // and neither may call proceed().
        engine.getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("faq", "nobody", (Date) null, null), faqUrl));
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            View tap = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button);
            if (tap.getVisibility() == View.VISIBLE)
                tap.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(proceeded[0]);
        click(faq, R.id.closeButton);
        assertTrue(faq.isFinishing());
    }

    // Web pages on a device whose language has no region: the Belgian portal in that language.
    @Test
    @Config(qualifiers = "fr")
    public void webPageOpensForALanguageWithoutRegion() {
        // With a language and no region, the page still loads under the fr path.
        WebView home = (WebView) view(Robolectric.buildActivity(WebActivity.class).setup().get(), R.id.myWebView);
        assertEquals("https://www.petportal-be.example/fr/featured-app", shadowOf(home).getLastLoadedUrl());
    }

    private static Offer offer(int loyaltyPoints, int refPoints) {
        Offer offer = new Offer();
        offer.nbOfLoyaltyPoints = loyaltyPoints;
        offer.nbOfRefPoints = refPoints;
        return offer;
    }

    private static View buyButton(ListView list, int row) {
        // Idling lets the list lay out its rows; getChildAt counts only rows that have views.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(row).findViewById(R.id.buyButton);
    }

    // ShopAdapter set on a ListView by its caller: buy buttons, buying loyalty points.
    @Test
    public void shopOffersBuyLoyaltyPointsWithReferralPoints() {
        // With 25 referral points, the offers costing 10 and 20 can be bought but the one costing
        // 30 cannot.
        LoyaltyTabActivity tabs = member("shop@example.com", "25", "1");
        UserEntry user = (UserEntry) tabs.getIntent().getSerializableExtra("USER");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(caller);
        caller.setContentView(list);
        ShopAdapter shop = new ShopAdapter(caller, user, new ArrayList<>(List.of(offer(1, 10), offer(2, 20), offer(3, 30))));
        list.setAdapter(shop);
        assertEquals(View.VISIBLE, buyButton(list, 1).getVisibility());
        assertEquals(View.INVISIBLE, buyButton(list, 2).getVisibility());

        Intent[] update = new Intent[1];
        LocalBroadcastManager.getInstance(caller).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { update[0] = intent; }
        }, new IntentFilter("UPDATE_REF_POINTS"));
        // Row 1 gives 2 loyalty points for 20 referral points: the card goes from 1 to 3, the
        // backend balance to 5, and a broadcast tells the caller to update.
        assertTrue(buyButton(list, 1).performClick());
        waitFor(() -> update[0] != null);
        String card = LoyaltyCardModel.getUnfinishedCards(user.user_id).get(0).loyalty_card_id;
        assertEquals(3, LoyaltyCardModel.getPointsOnLoyaltyCard(card));
        waitFor(() -> "5".equals(row("user", "id", user.user_id).get("ref_points_earned")));

        // The caller redraws the rows for the user's balance: none affordable, then all of them.
        shop.setUser(UserModel.getLocalUserFromId(user.user_id));
        shop.notifyDataSetChanged();
        assertEquals(View.INVISIBLE, buyButton(list, 0).getVisibility());
        user.ref_points_earned = "30";
        shop.setUser(user);
        shop.notifyDataSetChanged();
        assertEquals(View.VISIBLE, buyButton(list, 2).getVisibility());
    }
}
