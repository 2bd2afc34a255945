/*
 * Walks the user through five profile steps in a pager that cannot be swiped, with a five-dot
 * indicator that follows the page, and then posts the collected answers to the profile endpoint.
 * The steps move only through the public nextPage and previousPage, and the back button goes one
 * step back instead of closing. loadProvinces fills a province-to-cities map at startup from a
 * bundled JSON file. submitUserInfo sends the public answer fields and, on success, stores the
 * returned profile and finishes with RESULT_OK.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.taldetia.college.Data.User;
import com.taldetia.college.adapter.IndicatorAdapter;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.userinfo.AgeFragment;
import com.taldetia.college.userinfo.CityFragment;
import com.taldetia.college.userinfo.CityStepFragment;
import com.taldetia.college.userinfo.EducationFragment;
import com.taldetia.college.userinfo.NameStepFragment;
import com.taldetia.college.libs.SwipingViewPager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseUserInfoDialogActivity extends BaseActivity {

    private Context context;
    private RecyclerView indicatorView;
    private IndicatorAdapter indicatorAdapter;
    private SwipingViewPager viewPager;

    /**
     * Answers sent by submitUserInfo; they are public, and this class does not set them itself.
     */
    public String state;
    public String city;
    public boolean isRural;
    public String birthYear;
    public String gender;
    public String educationLevel;
    public int pendingCount;
    /**
     * Province name mapped to its city names; empty if the bundled file cannot be read or parsed.
     */
    public Map<String, List<String>> citiesByProvince = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_user_info_dialog);
        // Touching outside the window does not close it, so steps are left only through the pager
        // controls or a result.
        setFinishOnTouchOutside(false);
        context = this;
        bindViews();
        setupViews();
        loadProvinces();
    }

    @Override
    public void onBackPressed() {
        // On the first page previousPage does nothing, so back never closes this screen.
        previousPage();
    }

    private void bindViews() {
        indicatorView = (RecyclerView) findViewById(R.id.indicator);
        viewPager = (SwipingViewPager) findViewById(R.id.viewPager);
        // Swiping is off, so page changes come only from nextPage and previousPage.
        viewPager.setPagingEnabled(false);
    }

    private void setupViews() {
        viewPager.setAdapter(createPagerAdapter());
        indicatorView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // The indicator count of 5 must match getCount and the limit in nextPage.
        indicatorAdapter = new IndicatorAdapter(context, 5);
        indicatorView.setAdapter(indicatorAdapter);
        viewPager.addOnPageChangeListener(createPageListener());
    }


    private ViewPager.OnPageChangeListener createPageListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the indicator dot in step with the page shown.
                if (indicatorAdapter != null)
                    indicatorAdapter.setCurrentPosition(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    private FragmentStatePagerAdapter createPagerAdapter() {
        return new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Pages 0 to 4 in order: name, city, city step, age, education.
                if (position == 0) {
                    return new NameStepFragment();
                } else if (position == 1) {
                    return new CityFragment();
                } else if (position == 2) {
                    return new CityStepFragment();
                } else if (position == 3) {
                    return new AgeFragment();
                } else if (position == 4) {
                    return new EducationFragment();
                }
                // getItem is only asked for positions below getCount, so this is reached only if
                // the count grows without a matching page.
                return new Fragment();
            }

            @Override
            public int getCount() {
                return 5;
            }
        };
    }

    /**
     * Expects a JSON array of objects, each with a name and a Cities array of objects with names.
     * A parse error is swallowed and keeps the provinces read so far.
     */
    private void loadProvinces() {
        InputStream inputStream = getResources().openRawResource(R.raw.province);
        String json = CommonUtils.readStreamToString(inputStream);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject province = array.optJSONObject(i);
                    String provinceName = province.optString("name");
                    JSONArray cityArray = province.optJSONArray("Cities");
                    List<String> cities = new ArrayList<>();
                    for (int j = 0; j < cityArray.length(); j++) {
                        JSONObject city = cityArray.optJSONObject(j);
                        cities.add(city.optString("name"));
                    }
                    // A repeated province name replaces the earlier city list.
                    citiesByProvince.put(provinceName, cities);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Moves one page forward unless already on the last of the five, and hides the keyboard only
     * when a move happens.
     */
    public void nextPage() {
        if (viewPager.getCurrentItem() + 1 < 5) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            // The window token of the pager is enough to hide a keyboard opened by any field in
            // the fragments.
            InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            methodManager.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
        }
    }

    public void previousPage() {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            InputMethodManager methodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            methodManager.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
        }
    }

    /**
     * On status 200 the profile is replaced and saved only when the returned key is not empty, but
     * the screen still finishes with RESULT_OK. A body that cannot be parsed shows an error toast
     * and keeps the screen open.
     */
    public void submitUserInfo() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse serverResponse) {
                if (serverResponse.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse.getBody());
                        User user = new User();
                        user.parseJson(jsonObject);

                        if (!user.getKey().isEmpty()) {
                            userProfile = user;
                            PreferenceHelper.setString(context, "userProfile", user.getRawJson());
                        }
                        setResult(RESULT_OK);
                        finish();
                    } catch (Exception ex) {
                        Toast.makeText(context, R.string.unableService, Toast.LENGTH_SHORT).show();
                    }
                } else if (serverResponse.getStatusCode() == 1600) {
                    // Status 1600 shows the network error message; any other non-200 status shows
                    // the general error.
                    Toast.makeText(context, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.unableService, Toast.LENGTH_SHORT).show();
                }
            }
        };

        ContentValues values = new ContentValues();
        values.put(ResponseField.state.name(), state);
        values.put(ResponseField.city.name(), city);
        values.put("is_rural", isRural);
        // The stored year is sent with 13 in front, so "75" goes out as "1375".
        values.put("birth_year", "13" + birthYear);
        values.put("gender", gender);
        values.put("education_level", educationLevel);
        values.put(ParamKey.Authorization.name(), userProfile.getKey());
        // The language fills the endpoint template, and the final true is passed on to
        // sendWithDialog.
        ApiClient.sendWithDialog(this, String.format(AppConfig.ApiEndpoints.MY_PROFILE, language), values, callback, true);
    }
}
