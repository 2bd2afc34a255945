/*
 * Home screen that holds the unit list fragment, the navigation drawer and the level button in the
 * toolbar. On the first run, onCreate hands over to LevelActivity and finishes. Otherwise it
 * builds the views, adds the fragment once, opens AuthenticationActivity for a discount code in
 * the intent and reports the day's visit. refreshHeader redraws the drawer from userProfile on
 * each resume and after refreshProfile stores a new profile. Results from the sign-in and level
 * screens reach onActivityResult, which passes them on to the fragment.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.taldetia.college.Data.DrawerItem;
import com.taldetia.college.Data.User;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.fragments.UnitListFragment;
import com.taldetia.college.preference.SettingsActivity;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: the unit list of the stored level (fragments/UnitListFragment) under a toolbar
 * with the level button, and the drawer of AppConfig.buildMenuItems.
 */
public class MainActivity extends BaseActivity {

    /**
     * Indexed by level minus one, so levels 1 to 4 map to these icons in order.
     */
    private static final int[] LEVEL_ICONS = {R.drawable.ic_level_very_easy, R.drawable.ic_level_easy,
            R.drawable.ic_level_medium, R.drawable.ic_level_hard};

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    private ImageView avatarView;
    private TextView nameView, phoneView;
    private UnitListFragment unitListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first run picks a level first; LevelActivity opens this screen again when it closes.
        if (getIntent().getBooleanExtra("firstTime", false)) {
            Intent intent = new Intent(this, LevelActivity.class);
            intent.putExtra("firstTime", true);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        setupToolbar();
        bindLoadingPanel();
        bindViews();
        highlightLevel(PreferenceHelper.getIntOrMinusOne(this, "level"));

        // After a configuration change the fragment manager has already restored the fragment
        // under this tag, so a new one is made only when none is found.
        unitListFragment = (UnitListFragment) getSupportFragmentManager().findFragmentByTag("UnitListFragment");
        if (unitListFragment == null) {
            unitListFragment = new UnitListFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, unitListFragment, "UnitListFragment").commit();
        }

        // a discount code from a link opens the packages with it
        String discountCode = getIntent().getStringExtra(ResponseField.discount_code.name());
        if (!CommonUtils.isNullOrEmpty(discountCode)) {
            Intent intent = new Intent(this, AuthenticationActivity.class);
            intent.putExtra(ParamKey.PagePosition.name(), 1);
            intent.putExtra(ParamKey.discountCode.name(), discountCode);
            // Uses request 1501, like the drawer item that opens AuthenticationActivity, so
            // onActivityResult refreshes the units after either one.
            startActivityForResult(intent, 1501);
        }
        sendDailyVisit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the first run finished in onCreate
        if (isFinishing())
            return;
        drawerToggle.syncState();
        // Runs only when onCreate did not finish for the first run, after the drawer toggle has
        // synced with the drawer's state.
        unitListFragment.showCafeTutorial();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // also after a sign-up on a payment page that a dialog opened, which comes back with no result
        refreshHeader();
    }

    private void bindViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerList = (ListView) findViewById(R.id.lvDrawer);
        avatarView = (ImageView) findViewById(R.id.ivAvatar);
        nameView = (TextView) findViewById(R.id.tvName);
        nameView.setTypeface(behdadFont);
        phoneView = (TextView) findViewById(R.id.tvPhone);

        // The toggle ties the drawer to the toolbar's home button; syncState in onPostCreate and
        // onOptionsItemSelected complete its setup.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // the toolbar's right icon is the level button
        rightToolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, LevelActivity.class);
                intent.putExtra(ParamKey.needBack.name(), true);
                // Request 1002 sends the chosen level through onActivityResult on to the fragment.
                startActivityForResult(intent, 1002);
            }
        });

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The item's own id picks the action, so the action does not depend on where the
                // item sits in the list that AppConfig.buildMenuItems returns.
                openDrawerItem(((DrawerItem) parent.getItemAtPosition(position)).getId());
            }
        });
    }

    /**
     * Opens what a drawer item stands for, by the id AppConfig.buildMenuItems gives it.
     */
    private void openDrawerItem(int id) {
        // An id with no case here does nothing beyond closing the drawer.
        switch (id) {
            case 14:
                Intent authIntent = new Intent(this, AuthenticationActivity.class);
                // Page position 1 opens AuthenticationActivity on the same page as a discount code
                // does, but without a code.
                authIntent.putExtra(ParamKey.PagePosition.name(), 1);
                startActivityForResult(authIntent, 1501);
                break;
            case 5:
                startActivity(new Intent(this, TutorialListActivity.class));
                break;
            case 8:
                startActivity(new Intent(this, VideoDownloadActivity.class));
                break;
            case 6:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case 2:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Shares the user's own share URL as plain text through the system chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, userProfile.getShareUrl());
                startActivity(Intent.createChooser(shareIntent, getString(R.string.str_referral)));
                break;
            case 13:
                startActivity(new Intent(this, DiscountCodesActivity.class));
                break;
            case 9:
                startActivity(new Intent(this, PaymentHistoryActivity.class));
                break;
            case 11:
            case 3:
                // the support channels of the social networks are on the contact screen
                startActivity(new Intent(this, ContactActivity.class));
                break;
            case 4:
                startActivity(new Intent(this, AboutUsActivity.class));
                break;
            case 16:
                checkLatestVersion();
                break;
            case 17:
                try {
                    // Tries the store app's market scheme first; when no app handles it, the same
                    // listing opens as a web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
        }
    }

    /**
     * Asks LATEST_VERSION; a version code above the app's own opens UpdateWarningActivity.
     */
    private void checkLatestVersion() {
        ApiClient.sendWithDialog(this, AppConfig.ApiEndpoints.LATEST_VERSION, new ContentValues(), new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() != 200) {
                    Toast.makeText(MainActivity.this, R.string.unableService, Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.getBody());
                    int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    // A missing version_code reads as 0, so a reply without one ends in the
                    // up-to-date toast.
                    if (json.optInt("version_code") > versionCode) {
                        Intent intent = new Intent(MainActivity.this, UpdateWarningActivity.class);
                        intent.putExtra("version_name", json.optString("version_name"));
                        // The update screen gets the version name and the download url from this
                        // same reply.
                        intent.putExtra(ResponseField.url.name(), json.optString(ResponseField.url.name()));
                        startActivity(intent);
                    } else {
                        Toast.makeText(MainActivity.this, R.string.str_app_is_updated, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }, true);
    }

    /**
     * Tells the server once a day that the app was opened (the progress calendar shows the days).
     */
    private void sendDailyVisit() {
        // The date is compared as a yyyy-MM-dd string, so once a visit has been recorded, later
        // openings on the same day send nothing.
        final String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        if (today.equals(PreferenceHelper.getStringOrDefault(this, ParamKey.DailyVisited.name(), "")))
            return;
        ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), userProfile.getKey());
        ApiClient.sendInBackground(this, AppConfig.ApiEndpoints.DAILY_VISIT, values, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // The day is stored only after a 200 reply, so a failed report is tried again the
                // next time this screen is created that day.
                if (response.getStatusCode() == 200)
                    PreferenceHelper.setString(MainActivity.this, ParamKey.DailyVisited.name(), today);
            }
        });
    }

    /**
     * Redraws the drawer: the profile in its header and the items for this user.
     */
    public void refreshHeader() {
        // after logout() the screen is closing and no profile is left to show
        if (isFinishing())
            return;
        // With no full name, a confirmed user sees the profile label and anyone else sees the
        // guest label.
        if (CommonUtils.isNullOrEmpty(userProfile.getFullName()))
            nameView.setText(userProfile.isConfirmed() ? R.string.str_profile : R.string.guest);
        else
            nameView.setText(userProfile.getFullName());
        phoneView.setText(userProfile.getPhoneNumber());
        if (CommonUtils.isNullOrEmpty(userProfile.getProfilePicture()))
            avatarView.setImageResource(R.mipmap.img_default_avatar);
        else
            Picasso.with(this).load(userProfile.getProfilePicture()).placeholder(R.mipmap.img_default_avatar).into(avatarView);

        boolean isGuest = !userProfile.isConfirmed();
        // payments here are made in the app (bank or store), not through the operator's bill
        boolean isPaymentByGooglePlay = !"mci".equals(userProfile.getPaymentGateway());
        // The drawer is rebuilt on each call, so the guest and payment flags passed to
        // AppConfig.buildMenuItems always follow the current profile.
        final List<DrawerItem> items = AppConfig.buildMenuItems(isGuest, isPaymentByGooglePlay, false);
        drawerList.setAdapter(new ArrayAdapter<DrawerItem>(this, R.layout.lst_item_drawer, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one and inflates a new one only
                // otherwise.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.lst_item_drawer, parent, false);
                TextView title = (TextView) view.findViewById(R.id.tvTitle);
                title.setTypeface(behdadFont);
                title.setText(items.get(position).getTitleRes());
                ((ImageView) view.findViewById(R.id.ivIcon)).setImageResource(items.get(position).getIconRes());
                return view;
            }
        });
    }

    /**
     * Fetches the profile (MY_PROFILE), stores it as the app's profile and redraws what shows it.
     */
    public void refreshProfile(boolean showProgress) {
        ContentValues values = new ContentValues();
        values.put(ParamKey.Authorization.name(), userProfile.getKey());
        // The endpoint is formatted with the app's language. A reply other than 200 changes
        // nothing.
        ApiClient.sendWithDialog(this, String.format(AppConfig.ApiEndpoints.MY_PROFILE, language), values, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    User user = new User();
                    user.parseJson(response.getBody());
                    // The new profile replaces the shared one and is stored under userProfile, the
                    // key logout removes. Then the drawer and the fragment are both redrawn from
                    // it.
                    userProfile = user;
                    PreferenceHelper.setString(MainActivity.this, "userProfile", user.getRawJson());
                    refreshHeader();
                    unitListFragment.updateProfileViews();
                }
            }
        }, showProgress);
    }

    public void refreshAfterPayment() {
        // A payment changes the profile, so it is fetched again with the progress dialog shown.
        refreshProfile(true);
    }

    /**
     * Forgets the profile and the cached lessons and starts over at the splash, which signs in a
     * new guest.
     */
    public void logout() {
        // Clears the in-memory profile, the stored profile and the cache before the splash starts,
        // so the splash finds no stored profile.
        userProfile = null;
        PreferenceHelper.remove(this, "userProfile");
        Cache.clearAllCache(this);
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the icon of the level (1..4) on the level button.
     */
    public void highlightLevel(int level) {
        // Values outside 1..4, such as -1, leave the icon as it was; level 3 shows LEVEL_ICONS[2].
        if (level >= 1 && level <= LEVEL_ICONS.length)
            rightToolbarIcon.setImageResource(LEVEL_ICONS[level - 1]);
    }

    /**
     * Opens the levels with the next one blinking, so the user moves on to it.
     */
    public void openLevelsWithNextHighlighted() {
        Intent intent = new Intent(this, LevelActivity.class);
        intent.putExtra(ParamKey.needBack.name(), true);
        // showAnim asks LevelActivity for the blinking highlight. The request code matches the
        // level button's, so the result is handled the same way.
        intent.putExtra(ParamKey.showAnim.name(), true);
        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK counts here, so a cancelled sign-in changes nothing.
        if (requestCode == 1501 && resultCode == RESULT_OK) {
            // signed in or paid: the profile and the sessions it opens changed (onResume redraws the header)
            unitListFragment.updateProfileViews();
            unitListFragment.loadUnits(true, -1, null);
        } else if (requestCode == 1002) {
            // the level was chosen here; the unit list reloads it
            unitListFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home-button taps that open and close the drawer; all other items go
        // to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then the fragment's open session panel, and only after
        // that leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if (unitListFragment.isAnimateOpen)
            unitListFragment.closeSessionPanel();
        else
            super.onBackPressed();
    }
}
