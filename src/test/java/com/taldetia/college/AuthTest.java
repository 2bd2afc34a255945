/*
 * Drives the sign-up, payment, store and profile-details screens against the test backend,
 * checking both what the screens show and what the backend's user record holds afterwards. Each
 * test first stores a profile in the default shared preferences, either a guest or a member
 * confirmed with PHONE through signedInMember. It then opens a screen with Robolectric and waits
 * on the main looper for the network replies. Payment pages are reached with the PagePosition
 * extra set to 1. Started activities are read from the activity's shadow, where nextStarted
 * consumes each intent, so successive calls see successive starts. A paid state exists only where
 * a test writes it into backend.users or AuthApi.purchases.
 */
package com.taldetia.college;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.taldetia.college.backend.AuthApi;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.fragments.DayDiscountDialog;
import com.taldetia.college.fragments.PurchaseDialog;
import com.taldetia.galleryview.GalleryView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class AuthTest extends AppTestBase {

    private static final String PHONE = "09121234567";

    /** A guest who has signed up with PHONE, stored as the app stores it. */
    private JSONObject signedInMember() throws Exception {
        // Rewrites the stored profile after signedInGuest so the app reads the user as confirmed
        // with PHONE, while the key and user id stay those of the guest the backend created.
        JSONObject user = signedInGuest().put("confirmed", true).put("phone_number", PHONE);
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("userProfile", user.toString()).commit();
        return user;
    }

    /**
     * A null position leaves the PagePosition extra out, which opens the screen the way the unit
     * list does for a guest; the tests pass 1 to land on the payment page.
     */
    private static ActivityController<AuthenticationActivity> openAuthentication(Integer pagePosition) {
        Intent intent = new Intent(context(), AuthenticationActivity.class);
        if (pagePosition != null) {
            intent.putExtra(ParamKey.PagePosition.name(), pagePosition);
        }
        return Robolectric.buildActivity(AuthenticationActivity.class, intent).setup();
    }

    private static void waitForToast(int message) {
        // Polls until the newest toast's text equals the given string resource, so an earlier
        // toast with other text does not end the wait.
        waitFor(() -> context().getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Intent nextStarted(Activity activity) {
        // A one-element array lets the lambda hand out the intent it fetched;
        // getNextStartedActivity removes the intent from the shadow's queue, so the call that
        // found it must also keep it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Taps the first package of the payment page and returns the bank page the app opens. */
    private static String buyFirstPackage(AuthenticationActivity auth) {
        RecyclerView list = auth.findViewById(R.id.rvPackages);
        waitFor(() -> list.getChildCount() > 0);
        // The package list must hold exactly two entries, the first titled One month; tapping it
        // opens the bank page in a browser through an ACTION_VIEW intent whose data is the page
        // URL.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("One month", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        list.getChildAt(0).performClick();
        Intent bank = nextStarted(auth);
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        return bank.getDataString();
    }

    @Test
    public void phoneSignUpWithTheSmsCodeSignsTheGuestIn() throws Exception {
        JSONObject guest = signedInGuest();
        String key = guest.getString("key");
        // A phone number unique to this guest, 11 digits like PHONE: user_id 42 gives 09350000042,
        // so each guest signs up with its own number.
        String phone = String.format("0935%07d", guest.getLong("user_id"));
        // as the unit list opens it for a guest
        AuthenticationActivity auth = openAuthentication(null).get();
        signUpWithSmsCode(auth, phone);

        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(BaseActivity.userProfile.isConfirmed());
        // The key is unchanged, which shows that the guest's account was confirmed in place rather
        // than replaced by a new user.
        assertEquals(key, BaseActivity.userProfile.getKey());
        JSONObject stored = new JSONObject(PreferenceHelper.getString(auth, "userProfile"));
        assertEquals(phone, stored.getString("phone_number"));
        assertTrue(backend.users.get(key).getBoolean("confirmed"));
        // The app announces the change with a broadcast whose action is
        // com.taldetia.college.payment; the test only checks that such a broadcast was sent.
        assertTrue(shadowOf(auth.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.taldetia.college.payment".equals(intent.getAction())));
    }

    @Test
    public void aMalformedNumberOrAWrongCodeIsRefused() throws Exception {
        signedInGuest();
        AuthenticationActivity auth = openAuthentication(null).get();
        ((EditText) auth.findViewById(R.id.txtPhone)).setText("0912123456");
        // 0912123456 is one digit short of PHONE, so the page shows its validation label and no
        // SMS code is requested for that number.
        auth.findViewById(R.id.btnOk).performClick();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.validationLabel).getVisibility());
        assertNull(AuthApi.smsCodes.get("0912123456"));

        ((EditText) auth.findViewById(R.id.txtPhone)).setText(PHONE);
        auth.findViewById(R.id.btnOk).performClick();
        waitFor(() -> auth.findViewById(R.id.txtCode) != null);
        ((EditText) auth.findViewById(R.id.txtCode)).setText("0000");
        // 0000 is not the code the backend sent, so the page shows the error toast, stays open and
        // leaves the profile unconfirmed.
        auth.findViewById(R.id.btnOk).performClick();

        waitForToast(R.string.msg_error_in_send_pass_code);
        assertFalse(auth.isFinishing());
        assertFalse(BaseActivity.userProfile.isConfirmed());
    }

    @Test
    public void packagesShowAndABankPurchaseStaysUnpaid() throws Exception {
        String key = signedInMember().getString("key");
        // as the purchase dialogs open it
        ActivityController<AuthenticationActivity> controller = openAuthentication(1);
        String bankPage = buyFirstPackage(controller.get());
        // The bank page is served by the test backend under /bank/, followed by the purchase id.
        assertTrue(bankPage.startsWith(backend.baseUrl() + "/bank/"));

        // the browser shows the stand-in bank, which takes no payment; then the app resumes
        try (InputStream in = new URL(bankPage).openStream()) {
            // The \A delimiter makes the scanner read the whole page in one token; the page's text
            // says that no payment was taken.
            assertTrue(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next().contains("No payment"));
        }
        // Pausing and resuming, as when the user returns from the browser, is what makes the page
        // check the purchase; the unpaid result shows a toast and leaves is_premium false both
        // locally and on the backend.
        controller.pause().resume();

        waitForToast(R.string.str_msg_unsuccessful_payment);
        assertFalse(BaseActivity.userProfile.isPremium());
        assertFalse(backend.users.get(key).getBoolean("is_premium"));
    }

    @Test
    public void aPurchasePaidByTestCodeMakesTheProfilePremium() throws Exception {
        String key = signedInMember().getString("key");
        ActivityController<AuthenticationActivity> controller = openAuthentication(1);
        // buyFirstPackage returns the bank URL, whose last path segment is the purchase id used on
        // the next line: .../bank/17 gives 17.
        String bankPage = buyFirstPackage(controller.get());

        // paid by test code only: the stand-in never takes a payment
        AuthApi.purchases.get(Long.parseLong(bankPage.substring(bankPage.lastIndexOf('/') + 1))).put("state", "successful");
        backend.users.get(key).put("is_premium", true);
        // The resume check now finds the purchase successful and the user premium, so the page
        // finishes and both the in-memory profile and the stored profile turn premium.
        controller.pause().resume();

        waitFor(controller.get()::isFinishing);
        assertTrue(BaseActivity.userProfile.isPremium());
        assertTrue(new JSONObject(PreferenceHelper.getString(controller.get(), "userProfile")).getBoolean("is_premium"));

        // the home screen now opens a session that was locked
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(context(), MainActivity.class)).setup().get();
        // The first unit is tapped once its view holder exists; its sessions panel appears
        // asynchronously.
        RecyclerView units = ((GalleryView) main.findViewById(R.id.galleryView)).getRecyclerView();
        waitFor(() -> units.findViewHolderForAdapterPosition(0) != null);
        units.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> main.findViewById(R.id.panelSessions).getVisibility() == View.VISIBLE);
        // panelSession2 is looked up by resource name; its lock icon being hidden shows that
        // premium unlocked the session, and a tap must start SessionViewActivity.
        View session = main.findViewById(main.getResources().getIdentifier("panelSession2", "id", main.getPackageName()))
                .findViewById(R.id.panelMain);
        assertNotEquals(View.VISIBLE, session.findViewById(R.id.ivLock).getVisibility());
        session.performClick();
        assertEquals(SessionViewActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void leavingThePaymentPageOffersTheDiscountOnce() throws Exception {
        signedInMember();
        AuthenticationActivity auth = openAuthentication(1).get();
        // The first back press on the payment page shows DayDiscountDialog instead of leaving.
        auth.onBackPressed();
        waitFor(() -> auth.getSupportFragmentManager().findFragmentByTag(DayDiscountDialog.class.getCanonicalName()) != null);
        View dialog = auth.getSupportFragmentManager().findFragmentByTag(DayDiscountDialog.class.getCanonicalName()).getView();
        // The dialog's remaining-day text must equal the remainDay string formatted with the digit
        // literal given here.
        assertEquals(context().getString(R.string.remainDay, "\u06F3"), ((TextView) dialog.findViewById(R.id.tvDiscountDay)).getText().toString());
        assertFalse(auth.isFinishing());

        // A second back press, with the discount already offered, finishes the page.
        auth.onBackPressed();
        assertTrue(auth.isFinishing());
    }

    @Test
    public void thePurchaseDialogsOpenThePaymentPage() throws Exception {
        signedInMember();
        SupportPaymentActivity host = Robolectric.buildActivity(SupportPaymentActivity.class).setup().get();
        // Both purchase dialogs are shown on one host, and the wait below makes sure exactly these
        // two fragments exist before the loop runs.
        host.showPaymentDialog(false);
        new PurchaseDialog().show(host.getSupportFragmentManager(), PurchaseDialog.class.getCanonicalName());
        waitFor(() -> host.getSupportFragmentManager().getFragments().size() == 2);

        // Each dialog's purchase button must start AuthenticationActivity on page 1; because
        // nextStarted consumes each intent, the second pass sees only the second dialog's start.
        for (Fragment dialog : host.getSupportFragmentManager().getFragments()) {
            dialog.getView().findViewById(R.id.btnPurchase).performClick();
            Intent next = nextStarted(host);
            assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1, next.getIntExtra(ParamKey.PagePosition.name(), 0));
        }
    }

    @Test
    public void theStoreScreenReportsThatNoPurchaseWasMade() throws Exception {
        String key = signedInMember().getString("key");
        IabActivity iab = Robolectric.buildActivity(IabActivity.class).setup().get();
        RecyclerView list = iab.findViewById(R.id.rvPackages);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());

        // no store app runs here, so a tap offers to install it
        list.getChildAt(0).performClick();
        // With no store app on the device, the dialog shown after the tap mentions the market
        // name, offering to install the store.
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()
                .contains(iab.getString(R.string.market_name)));
        // a purchase token handed back by a store is refused by the server's verify
        iab.onActivityResult(9009, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
                new JSONObject().put("productId", "college_1m").put("purchaseToken", "token").toString()));
        // The purchase data handed to onActivityResult names a product and a token; the server's
        // verify rejects it, so the screen shows the charging-problem dialog and the user stays
        // not premium on both sides.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog())
                .getContentView().getText().toString().equals(iab.getString(R.string.str_msg_account_charging_problem)));
        assertFalse(backend.users.get(key).getBoolean("is_premium"));
        assertFalse(BaseActivity.userProfile.isPremium());
    }

    private static View page(ViewPager pager) {
        // instantiateItem for the current position returns the adapter's fragment for that page;
        // its view is null until created, which next and the tests wait on.
        Fragment page = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem());
        return page.getView();
    }

    private static void next(ViewPager pager, int page) {
        page(pager).findViewById(R.id.btnNext).performClick();
        // Waits for both the new position and the new page's view, since the page's widgets are
        // read right after.
        waitFor(() -> pager.getCurrentItem() == page && page(pager) != null);
    }

    @Test
    public void theDetailsStepsPostTheProfile() throws Exception {
        String key = signedInMember().getString("key");
        // as the payment page opens it after a purchase
        PurchaseUserInfoDialogActivity details = Robolectric.buildActivity(PurchaseUserInfoDialogActivity.class,
                new Intent(context(), PurchaseUserInfoDialogActivity.class)).setup().get();
        ViewPager pager = details.findViewById(R.id.viewPager);
        waitFor(() -> page(pager) != null);

        // Next with no province chosen shows the provinceWarning toast and keeps the pager on page
        // 0.
        page(pager).findViewById(R.id.btnNext).performClick();
        waitForToast(R.string.provinceWarning);
        assertEquals(0, pager.getCurrentItem());
        ((Spinner) page(pager).findViewById(R.id.sProvince)).setSelection(1);
        next(pager, 1);
        Spinner cities = page(pager).findViewById(R.id.txtCity);
        // The city list fills asynchronously after the province choice; for this province it holds
        // three entries, and index 1 is the city checked at the end.
        waitFor(() -> cities.getCount() == 3);
        cities.setSelection(1);
        next(pager, 2);
        ((RadioButton) page(pager).findViewById(R.id.rbRural)).setChecked(true);
        next(pager, 3);
        // Back steps the pager from page 3 to page 2 rather than closing the activity, and the
        // test then moves forward again.
        details.onBackPressed();
        waitFor(() -> pager.getCurrentItem() == 2);
        next(pager, 3);
        ((EditText) page(pager).findViewById(R.id.txtAge)).setText("75");
        page(pager).findViewById(R.id.panelMan).performClick();
        next(pager, 4);
        Spinner educations = page(pager).findViewById(R.id.sEducation);
        educations.setSelection(2);
        waitFor(() -> details.pendingCount == 2);
        page(pager).findViewById(R.id.btnEnd).performClick();

        waitFor(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        JSONObject user = backend.users.get(key);
        assertEquals("Fars", user.getString("state"));
        assertEquals("Marvdasht", user.getString("city"));
        assertTrue(user.getBoolean("is_rural"));
        assertEquals("1375", user.getString("birth_year"));
        assertEquals("male", user.getString("gender"));
        assertEquals("bachelor", user.getString("education_level"));
        // The in-memory profile is updated as well as the backend record.
        assertEquals("Marvdasht", BaseActivity.userProfile.getCity());
    }
}
