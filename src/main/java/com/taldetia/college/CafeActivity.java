/*
 * Shows content categories as swipeable pages with a matching horizontal tab strip. On creation it
 * requests the category list, follows each response's next link and appends to categories until no
 * link remains. Only then does it add an extra entry with id 0, named from R.string.all, and build
 * the pager and tabs, so both read the same complete list. A page change rebinds the tabs, which
 * highlight and scroll to the current page, and hides the tooltip beside the FAQ button; the
 * button opens AdviserQuestionActivity.
 */
package com.taldetia.college;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.Data.NamedItem;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.fragments.CafeFragment;
import com.taldetia.college.libs.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CafeActivity extends BaseActivity {

    private ViewPager viewPager;
    private View tabPanel;
    private View faqButton;
    private View tooltipView;
    private RecyclerView tabBar;
    private ObjectAnimator showAnimator, hideAnimator;
    /**
     * Gate for the tooltip animations. showTooltip runs only while it is true and clears it, and
     * hideTooltip runs only while it is false and sets it, so repeated calls in one direction do
     * nothing.
     */
    public boolean tooltipVisible = true;
    private FirebaseAnalytics analytics;
    private Context context;
    /**
     * Filled page by page in loadCategories, then read by index in both the pager adapter and the
     * tab adapter, so page and tab positions line up.
     */
    private List<NamedItem> categories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cafe);

        context = this;

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        analytics.logEvent("cafe_open", bundle);

        setupToolbar();
        // The shimmer that setupToolbar starts is stopped straight away on this screen.
        stopShimmer();
        // The panel is bound before setupFaqButton starts the request that receives loadingPanel.
        bindLoadingPanel();
        bindViews();
        setupFaqButton();
    }

    private void setupFaqButton() {
        // Starts the first category request; the views from bindViews are already in place.
        loadCategories(AppConfig.ApiEndpoints.CONTENT_CATEGORIES);

        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, AdviserQuestionActivity.class);
                startActivity(i);
            }
        });

        // Posted so it runs after layout, when getHeight returns the real height. The pivot
        // becomes the tooltip's left edge, centred vertically.
        tooltipView.post(new Runnable() {
            @Override
            public void run() {
                tooltipView.setPivotX(0f);
                tooltipView.setPivotY(tooltipView.getHeight()/2);
            }
        });
    }

    /**
     * Each successful page appends its results, then either requests the next URL or, on the last
     * page, builds the pager. A non-200 response or a JSON error stops the chain and leaves the
     * pager without an adapter. Example: pages of 5 and 3 categories give 8 entries before
     * setupViewPager adds a ninth.
     */
    private void loadCategories(String api) {

        ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jso = new JSONObject(response.getBody());
                        String next = jso.optString(ResponseField.next.name());
                        JSONArray results = jso.optJSONArray(ResponseField.results.name());
                        for (int i = 0; i < results.length(); i++) {
                            NamedItem category = new NamedItem().fromJson(results.optJSONObject(i));
                            categories.add(category);
                        }

                        // follow the paging link until all categories are loaded
                        if (!CommonUtils.isNullOrEmpty(next)) {
                            loadCategories(next);
                        } else {
                            setupViewPager();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Sent with an empty ContentValues; loadingPanel is handed to ApiClient together with the
        // request.
        ApiClient.sendWithPanel(this, api, new ContentValues(), responseCallback, loadingPanel);
    }

    private void setupViewPager() {
        // The extra entry goes last, so it becomes the final page and tab. With 8 loaded
        // categories it sits at index 8, which setCurrentItem opens first.
        NamedItem allCategories = new NamedItem();
        allCategories.setId(0L);
        allCategories.setName(getString(R.string.all));
        categories.add(allCategories);

        // Keeps up to three pages on each side of the current one alive, so swiping between nearby
        // pages does not recreate them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(createPagerAdapter());
        viewPager.setCurrentItem(categories.size() - 1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (tabBar != null && tabBar.getAdapter() != null) {
                    tabBar.getAdapter().notifyDataSetChanged();
                }

                hideTooltip();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        setupTabBar();

        // The 200 ms delay gives the tab strip time to lay out before it scrolls to the last tab,
        // which matches the page opened above.
        tabBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                tabBar.smoothScrollToPosition(categories.size() -1);
            }
        }, 200);
    }

    /**
     * Pages are created per position on demand. Each CafeFragment gets the id of categories at
     * that position under the category key.
     */
    private FragmentPagerAdapter createPagerAdapter() {
        return new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                CafeFragment fragment = new CafeFragment();
                Bundle args = new Bundle();
                args.putLong(ResponseField.category.name(), categories.get(position).getId());
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return categories.size();
            }
        };
    }

    private void bindViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabPanel = findViewById(R.id.panelTab);
        faqButton = findViewById(R.id.fabFaq);
        tooltipView = findViewById(R.id.tvTooltip);
        tabBar = (RecyclerView) findViewById(R.id.rvTabBar);
    }

    /**
     * Animators are built on first use, while hideAnimator is still null. Both move their view 100
     * dp down over 300 ms: showAnimator moves faqButton and hideAnimator moves tooltipView.
     */
    public void showTooltip() {
        if (!tooltipVisible)
            return;

        tooltipVisible = false;

        if (faqButton == null || hideAnimator == null) {
            showAnimator = ObjectAnimator.ofFloat(faqButton, "translationY", 0, CommonUtils.dpToPx(context, 100)).setDuration(300);
            hideAnimator = ObjectAnimator.ofFloat(tooltipView, "translationY", 0, CommonUtils.dpToPx(context, 100)).setDuration(300);
        }

        showAnimator.start();
        hideAnimator.start();
    }

    /**
     * Reverses both animators back to their start. If showTooltip never ran, they do not exist and
     * only the flag changes.
     */
    public void hideTooltip() {
        if (tooltipVisible)
            return;

        tooltipVisible = true;

        if (faqButton != null) {
            if (hideAnimator != null) {
                showAnimator.reverse();
                hideAnimator.reverse();
            }
        }
    }

    private void setupTabBar() {
        tabBar.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        tabBar.setAdapter(createTabAdapter());
    }

    private RecyclerView.Adapter createTabAdapter() {
        return new RecyclerView.Adapter() {

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = getLayoutInflater().inflate(R.layout.item_tab, parent, false);
                return new TabViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
                TabViewHolder holder = (TabViewHolder) viewHolder;
                final NamedItem category = categories.get(position);
                holder.tabLabel.setText(category.getName());

                // The current page's tab gets the highlight tint, and the strip scrolls to it
                // after layout. Every other tab is tinted back to colorAccent, which resets
                // holders recycled from a highlighted tab.
                if (position == viewPager.getCurrentItem()) {
                    holder.tabLabel.getBackground().setColorFilter(Color.parseColor("#e5c530"), PorterDuff.Mode.SRC_ATOP);
                    tabBar.post(new Runnable() {
                        @Override
                        public void run() {
                            tabBar.smoothScrollToPosition(position);
                        }
                    });
                } else {

                    holder.tabLabel.getBackground().setColorFilter(
                            ContextCompat.getColor(context, R.color.colorAccent),
                            PorterDuff.Mode.SRC_ATOP);
                }
                // A tap moves the pager, and its page listener then rebinds the tabs and hides the
                // tooltip.
                holder.tabLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(position);
                        analytics.logEvent("cafe_category_select", new Bundle());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return categories.size();
            }

            // Keeps the label view found in item_tab, so binding does not repeat findViewById.
            class TabViewHolder extends RecyclerView.ViewHolder {

                TextView tabLabel;

                public TabViewHolder(View itemView) {
                    super(itemView);
                    tabLabel = (TextView)itemView.findViewById(R.id.tabTextView);
                }
            }
        };
    }
}
