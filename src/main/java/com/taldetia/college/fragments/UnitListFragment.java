/*
 * Shows one level's units as a horizontally paged gallery of cards. Tapping a card animates it
 * open into a panel of session tiles, and those tiles launch sessions, upsell screens or the
 * certificate test. Unit data comes from a per-level cache first and then from the network.
 * parseUnits rebuilds the shared units list, appends a certificate placeholder when a licence is
 * available, installs a new adapter and picks the current card. Results from several launched
 * screens, and a payment broadcast, call loadUnits again. A handler loop, a countdown and a
 * receiver are started from onViewCreated and stopped in onDestroyView and onDestroy.
 */
package com.taldetia.college.fragments;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.markushi.ui.RevealColorView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.CafeActivity;
import com.taldetia.college.CollegePlusActivity;
import com.taldetia.college.Data.Chapter;
import com.taldetia.college.Data.MediaItem;
import com.taldetia.college.Data.Session;
import com.taldetia.college.Data.Ticket;
import com.taldetia.college.Data.User;
import com.taldetia.college.MainActivity;
import com.taldetia.college.ProfileActivity;
import com.taldetia.college.ProgressActivity;
import com.taldetia.college.QuestionTeacherActivity;
import com.taldetia.college.R;
import com.taldetia.college.SessionViewActivity;
import com.taldetia.college.VideoPlayerDialogActivity;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.common.UnitsCache;
import com.taldetia.college.dialogs.Translator;
import com.taldetia.college.libs.Button;
import com.taldetia.galleryview.GalleryView;

import top.wefor.circularanim.CircularAnim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitListFragment extends Fragment {
    /**
     * Cleared by the first profile, progress, unit, teacher or cafe interaction. The teacher and
     * cafe handlers log an extra first-visit analytics event only while it is still true.
     */
    private boolean isFirstVisit = true;
    /**
     * Copied from can_get_licence_v2 on each parse. When true, units ends with a certificate
     * placeholder whose id is -1, so the last real unit sits at units.size() - 2.
     */
    private boolean canGetLicence;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Rebuilt from the support object of every parsed unit list. It supplies the teacher picture,
     * the name shown by the ask label and the JSON passed to the question screen.
     */
    private User supportTeacher;
    /**
     * Set true whenever parseUnits installs a new adapter and cleared by the first delayed layout
     * check, so each parse moves the gallery at most once.
     */
    private boolean shouldRefreshGallery;

    /**
     * Shows the cafe tap-target only once. The cafeTutorial flag is written before the overlay
     * appears, so dismissing it or leaving the screen still counts as seen. The work runs 300 ms
     * later on btnCafe's message queue.
     */
    public void showCafeTutorial() {
        if (!PreferenceHelper.getBoolean(mainActivity, "cafeTutorial", false)) {
            btnCafe.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int tutorialVideoTintColor =
                            ContextCompat.getColor(mainActivity, R.color.colorAccent);

                    PreferenceHelper.setBoolean(mainActivity, "cafeTutorial", true);
                    TapTargetView.showFor(mainActivity,
                            TapTarget.forView(btnCafe, UnitListFragment.this.getString(R.string.str_msg_tutorial_cafe))
                                    .outerCircleColorInt(tutorialVideoTintColor)
                                    .drawShadow(true)
                                    .tintTarget(true)
                                    .cancelable(true)
                                    .outerCircleAlpha(0.9f)
                                    .textTypeface(BaseActivity.behdadFont)
                                    .titleTextSize(14)
                                    .transparentTarget(true)
                                    .targetRadius(60),
                            new TapTargetView.Listener() {
                                @Override
                                public void onTargetDismissed(TapTargetView target, boolean fromUser) {
                                    super.onTargetDismissed(target, fromUser);
                                }
                            });
                }
            }, 300);
        }
    }

    /**
     * ivSessionClose stays null until animateUnitOpen first looks it up, so this does nothing
     * before any unit has been opened. Otherwise it runs whichever close listener animateUnitOpen
     * installed last.
     */
    public void closeSessionPanel() {
        if (ivSessionClose != null) {
            ivSessionClose.performClick();
        }
    }

    /**
     * Caches a session tile's child views in the tile's tag, so findViewById runs once per tile.
     * tvTimer is filled only by bindSessionPanel and ivBadge only by showDayDiscount.
     */
    class SessionPanelHolder {
        View panelMain;
        TextView tvName, tvTitle, tvTimer;
        ImageView ivPassed, ivLock, ivBadge, ivIcon;
        View progressLoading;
    }

    /// views

    private BroadcastReceiver paymentReceiver;
    /**
     * Only one countdown runs at a time: startCountdown cancels this one before starting another,
     * and onDestroyView cancels it.
     */
    private CountDownTimer countDownTimer;
    private RevealColorView revealColorView;
    /**
     * panelSessions, viewBackSessions, panelSessionTitle, ivSessionImage and vLock form the
     * overlay that animateUnitOpen builds on top of the gallery. ivSessionClose is looked up
     * there, not in findViews.
     */
    private View panelMain, panelBottom, panelSessions, viewBackSessions, panelSessionTitle, panelItemSession, panelLoadingView, vLock, ivSessionClose, ivDestSessionImage;
    private View rootView;
    private ImageView imgProfile, imgCertificate, ivSessionImage, ivTeacherPicture, ivDegree;
    private ProgressBar unitPassProgress;
    private AppCompatImageView btnCafe, imgBtnCafe, ivPlay;
    private TextView tvUnreadMessage;
    private ImageView imgProgress;
    private TextView tvAskQuestion, tvProfile, tvProgress;
    private TextView tvUnitTitle, tvUnitSubTitle;
    private GalleryView galleryView;

    private MainActivity mainActivity;
    private int unreadCount;
    /**
     * Drives the ask-label loop of startAskAnimation; onDestroyView clears all of its callbacks.
     */
    private final Handler askHandler = new Handler();

    /**
     * Reads the static MainActivity.userProfile and supportTeacher, so the teacher picture appears
     * only after parseUnits has set supportTeacher. When the teacher has no picture URL, the image
     * view keeps whatever it already shows.
     */
    public void updateProfileViews() {
        if (supportTeacher != null && !CommonUtils.isNullOrEmpty(supportTeacher.getProfilePicture())) {
            // load picture if we have it!
            Picasso.with(mainActivity)
                    .load(supportTeacher.getProfilePicture())
                    .placeholder(R.mipmap.img_default_supporter_avatar)
                    .into(ivTeacherPicture);
        }
        // An unconfirmed profile shows the login label and the default avatar. Both branches keep
        // imgProfile visible and imgCertificate hidden.
        if (!MainActivity.userProfile.isConfirmed()) {
            imgProfile.setVisibility(View.VISIBLE);
            imgCertificate.setVisibility(View.GONE);
            tvProfile.setText(R.string.login);
            imgProfile.setImageResource(R.mipmap.img_default_avatar);
        } else {
            imgProfile.setVisibility(View.VISIBLE);
            imgCertificate.setVisibility(View.GONE);

            if (CommonUtils.isNullOrEmpty(MainActivity.userProfile.getFullName()))
                tvProfile.setText(R.string.str_profile);
            else
                tvProfile.setText(MainActivity.userProfile.getFullName());

            if (CommonUtils.isNullOrEmpty(MainActivity.userProfile.getProfilePicture()))
                imgProfile.setImageResource(R.mipmap.img_default_avatar);
            else
                Picasso.with(mainActivity)
                        .load(MainActivity.userProfile.getProfilePicture())
                        .placeholder(R.mipmap.img_default_avatar)
                        .into(imgProfile);
        }
    }

    ////////////////// Events /////////////////////////
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to MainActivity; every later step calls MainActivity methods
        // through this field.
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result code of request 1001, before the branch below. For a non-premium
        // user with discount time left, it redraws the discount tile in the ninth slot for the
        // selected unit.
        if (requestCode == 1001 && units != null && !BaseActivity.userProfile.isPremium() && BaseActivity.userProfile.getDiscountRemainingMillis() > 0) {
            showDayDiscount(units.get(selectedUnitIndex), panelSessions.findViewById(R.id.panelSession9));
        }
        // Request 212 forces a network reload. An Authorization extra also refreshes the activity
        // after payment and redraws the profile views.
        if (requestCode == 212 && resultCode == Activity.RESULT_OK) {
            loadUnits(true, -1, null);
            // force update progress
            if (data != null && data.hasExtra(ParamKey.Authorization.name())) {
                mainActivity.refreshAfterPayment();
                updateProfileViews();
            }
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {

            // Request 101 comes back from ProfileActivity or ProgressActivity. forceData reloads
            // the units, logout signs out, and anything else only redraws the profile; the header
            // is refreshed in every case.
            if (data != null && data.hasExtra("forceData")) {
                loadUnits(true, -1, null);
            } else {
                if (data != null && data.hasExtra("logout"))
                    mainActivity.logout();
                else
                    updateProfileViews();
            }
            mainActivity.refreshHeader();

        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // reload the sessions of the selected unit after returning from a session
            if (units != null && units.size() > selectedUnitIndex && selectedUnitIndex != -1) {
                // Redraws the open unit's tiles with reloadSession true, which puts a spinner on
                // the tile at selectedSessionIndex. The loadUnits call below parses with
                // reloadSession false and so hides the spinner again once fresh data arrives.
                Chapter chapter = units.get(selectedUnitIndex);
                int color = Color.parseColor(chapter.getColor());
                showUnitInfo(selectedUnitIndex, chapter, color, true);

            }
            // After the reload, a licence plus a finished last real unit (index size - 2, just
            // before the placeholder) offers the next-level dialog. onDone runs after every 200
            // response whose body parses as JSON, even when the unit list turns out empty.
            loadUnits(true, selectedUnitIndex, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (canGetLicence && units.get(units.size() - 2).isDone()) {
                        showNextLevelDialog();
                    }

                    // finally do a profile refresh too!
                    mainActivity.refreshProfile(false);
                }
            });

        } else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            // Request 1002 reloads and highlights the level stored under "level", which reads as
            // -1 when nothing is stored.
            loadUnits(true, -1, null);
            // force update progress
            int levelNumber = PreferenceHelper.getIntOrMinusOne(mainActivity, "level");
            mainActivity.highlightLevel(levelNumber);
        } else if (requestCode == 1005 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra(ResponseField.new_message.name())) {
            int newMessageCount = data.getIntExtra(ResponseField.new_message.name(), 0);
            if (newMessageCount > 0) {
                tvUnreadMessage.setText(String.valueOf(newMessageCount));
                tvUnreadMessage.setVisibility(View.VISIBLE);
            } else {
                tvUnreadMessage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with registerPaymentReceiver, called from onViewCreated. The receiver stays
        // registered across view recreation until the fragment itself is destroyed.
        mainActivity.unregisterReceiver(paymentReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stops the ask-label loop and the countdown, because both write to views that are being
        // torn down.
        askHandler.removeCallbacksAndMessages(null);
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    /**
     * With a licence, the dialog offers the certificate test through the degree button, plus, below
     * level 4, a next-level button that opens the levels with the next one highlighted. Without a
     * licence, it offers the next level, or only an accept button at level 4.
     */
    private void showNextLevelDialog() {
        // The level comes from preferences. An absent value reads as -1, which takes the non-4
        // branches below.
        final int levelNumber = PreferenceHelper.getIntOrMinusOne(mainActivity, "level");
        if (canGetLicence) {
            int descRes = R.string.str_msg_goto_certificate_next_level;
            if (levelNumber == 4) {
                descRes = R.string.str_msg_goto_certificate_next_level_4;
            }
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(mainActivity)
                    .content(descRes)
                    .positiveText(R.string.certificateTest)
                    .btnSelector(R.drawable.selector_normal_green_button, DialogAction.POSITIVE)
                    .positiveColor(Color.WHITE)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction which) {
                            // launch certificate test here!
                            ivDegree.performClick();
                        }
                    })
                    .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                    .neutralText(R.string.commons_cancel);

            // At level 4 the licence dialog has no next-level button; the neutral cancel button
            // closes it.
            if (levelNumber != 4)
                dialog.negativeText(R.string.nextLevel).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        mainActivity.openLevelsWithNextHighlighted();
                    }
                });

            dialog.show();
        } else {
            int descRes = R.string.str_msg_goto_next_level;
            int buttonRes = R.string.nextLevel;
            if (levelNumber == 4) {
                descRes = R.string.str_msg_goto_next_level_4;
                buttonRes = R.string.commons_accept;
            }
            new MaterialDialog.Builder(mainActivity)
                    .content(descRes)
                    .positiveText(buttonRes)
                    .btnSelector(R.drawable.selector_normal_green_button, DialogAction.POSITIVE)
                    .positiveColor(Color.WHITE)
                    .negativeText(R.string.commons_cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction action) {
                            // At level 4 the accept button only dismisses the dialog.
                            if (levelNumber != 4) {
                                mainActivity.openLevelsWithNextHighlighted();
                            } else {
                                materialDialog.dismiss();
                            }
                        }
                    })
                    .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                    .show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Skipped when the view was never created, since galleryView is set only by findViews.
        if (galleryView != null)
            outState.putInt("Position", galleryView.getCurrentIndex());
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container, Bundle savedInstanceState) {
        // Enables AppCompat vector drawables from resources; this is set before inflation so the
        // layout's views can resolve them.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_unit_list, container, false);
        return rootView;
    }

    /**
     * Order matters here. findViews fills the fields and unitViewWidth that every later step uses.
     * setupGallery sets an adapter before loadUnits replaces it. The receiver registered last is
     * unregistered in onDestroy().
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The analytics instance must exist before bindClickListeners, because its handlers log
        // events.
        firebaseAnalytics = FirebaseAnalytics.getInstance(mainActivity);

        // find views
        findViews();
        // Runs before the first parse, while supportTeacher is still null, so the ask label falls
        // back to the generic askMeYourQuestion text until a teacher arrives.
        startAskAnimation();
        setupGallery();

        // init
        loadUnits(false, -1, null);

        startIconAnimations();

        // set listeners
        bindClickListeners();

        loadCafeStatus();

        // Registered last, so a payment broadcast cannot reach loadUnits before the views it
        // touches have been found.
        registerPaymentReceiver();
    }

    /**
     * Confirmed users open ProfileActivity with request 101, which onActivityResult handles.
     * Others get the authentication screen started through the activity, so its 1501 result goes
     * to MainActivity and not to this fragment.
     */
    private void openProfileOrLogin() {
        isFirstVisit = false;
        if (BaseActivity.userProfile.isConfirmed()) {
            startActivityForResult(new Intent(mainActivity, ProfileActivity.class), 101);
        } else {
            // show authentication
            mainActivity.startActivityForResult(new Intent(mainActivity, AuthenticationActivity.class), 1501);
        }
    }

    /**
     * Shares request 101 with the profile screen, so the same forceData and logout extras apply on
     * return.
     */
    private void openProgress() {
        isFirstVisit = false;
        startActivityForResult(new Intent(mainActivity, ProgressActivity.class), 101);
    }

    private void bindClickListeners() {

        // The profile image, the certificate image and the profile label all route to
        // openProfileOrLogin.
        imgProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openProfileOrLogin();
            }
        });

        imgCertificate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openProfileOrLogin();
            }
        });

        tvProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openProfileOrLogin();
            }
        });

        ivTeacherPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // open question teacher screen!
                Intent intent = new Intent(mainActivity, QuestionTeacherActivity.class);

                // pass unit id
                if (units.isEmpty())
                    return;
                // The gallery index maps directly into units. When the centred card is the
                // certificate placeholder (id -1), the id of the last real unit at size - 2 is
                // sent instead. An empty list returns before anything is launched.
                long unitId = units.get(galleryView.getCurrentIndex()).getId();
                if (unitId == -1) {
                    // it is certificate item, choose last unit id
                    unitId = units.get(units.size() - 2).getId();
                }
                intent.putExtra(ResponseField.unit_id.name(), unitId);

                // The raw support JSON is attached only when a parse has produced a teacher.
                if (supportTeacher != null)
                    intent.putExtra(ResponseField.support.name(), supportTeacher.getRawJson());

                startActivityForResult(intent, 1005);

                firebaseAnalytics.logEvent("teacher_select", new Bundle());
                // teacher_select is logged on every tap; teacher_select_in_first is logged only
                // when this is the first interaction since the fragment was created.
                if (isFirstVisit) {
                    firebaseAnalytics.logEvent("teacher_select_in_first", new Bundle());
                    isFirstVisit = false;
                }
            }
        });

        imgProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openProgress();
            }
        });

        tvProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openProgress();
            }
        });

        // Consuming every touch keeps the bar display-only; its value is set solely by
        // updateProgressBar.
        unitPassProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // disabled
                return true;
            }
        });

        ivDegree.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            public void onClick(View view) {
                LayoutInflater inflater = LayoutInflater.from(mainActivity);
                final View dialogView = inflater.inflate(R.layout.dialog_degree, null, false);

                final MaterialDialog dialog = new MaterialDialog.Builder(mainActivity)
                        .customView(dialogView, false)
                        .show();

                final Button btnConfirm = (Button) dialogView.findViewById(R.id.btnConfirm);

                TextView tvDescription = (TextView) dialogView.findViewById(R.id.tvDescription);
                tvDescription.setText(Translator.translate(mainActivity, "degreeDescription", BaseActivity.language, R.string.degreeDescription));

                // While the last real unit (size - 2) is unfinished, the confirm button is greyed
                // and disabled and the not-passed note is shown. The click handler repeats the
                // same check before opening the authentication screen at page position 3.
                if (!units.get(units.size() - 2).isDone()) {
                    View notPass = dialogView.findViewById(R.id.tvNotPass);
                    btnConfirm.setSupportBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(mainActivity, R.color.dsb_disabled_color)));
                    btnConfirm.setEnabled(false);

                    notPass.setVisibility(View.VISIBLE);
                }

                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (units.get(units.size() - 2).isDone()) {
                            Intent authActivityIntent = new Intent(mainActivity, AuthenticationActivity.class);
                            authActivityIntent.putExtra(ParamKey.PagePosition.name(), 3);
                            startActivity(authActivityIntent);

                            dialog.dismiss();
                        }
                    }
                });

                dialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });

        btnCafe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The circular reveal covers the activity in the accent colour, and CafeActivity
                // starts only when that animation ends.
                CircularAnim.fullActivity(mainActivity, view).
                        color(ContextCompat.getColor(mainActivity, R.color.colorAccent)).
                        go(new CircularAnim.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                Intent intent = new Intent(mainActivity, CafeActivity.class);
                                UnitListFragment.this.startActivity(intent);

                                if (isFirstVisit) {
                                    firebaseAnalytics.logEvent("cafe_select_in_first", new Bundle());
                                    isFirstVisit = false;
                                }
                            }
                        });
            }
        });

        // Tapping the dimmed layer behind the sessions closes the overlay through the same
        // listener as the close button.
        vLock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ivSessionClose.performClick();
            }
        });

        panelSessions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // do nothing on panel click.
                // for overlay split touches.
            }
        });
    }

    private void findViews() {
        galleryView = (GalleryView) rootView.findViewById(R.id.galleryView);
        tvUnreadMessage = (TextView) rootView.findViewById(R.id.tvUnreadMessage);
        ivTeacherPicture = (ImageView) rootView.findViewById(R.id.ivTeacherPicture);

        panelBottom = rootView.findViewById(R.id.panelBottom);
        revealColorView = (RevealColorView) rootView.findViewById(R.id.revealColorView);

        // Card width is the screen width minus unitMargin; for example, a 1080 px screen and a 60
        // px margin give 1080 - 60 = 1020 px. The adapter forces this width on each card, and
        // setupGallery passes it to the gallery.
        int screenWidth = CommonUtils.getScreenWidth(mainActivity);
        int margin = getResources().getDimensionPixelSize(R.dimen.unitMargin);
        unitViewWidth = screenWidth - margin;
        unitPassProgress = (ProgressBar) rootView.findViewById(R.id.sbUnitPass);
        ivDegree = (ImageView) rootView.findViewById(R.id.ivDegree);
        panelSessions = rootView.findViewById(R.id.panelSessions);
        panelItemSession = rootView.findViewById(R.id.panelItemSession);
        viewBackSessions = rootView.findViewById(R.id.viewBackSessions);
        panelLoadingView = rootView.findViewById(R.id.panelLoadingView);
        panelMain = rootView.findViewById(R.id.panelMain);
        panelSessionTitle = rootView.findViewById(R.id.panelSessionTitle);
        ivSessionImage = (ImageView) rootView.findViewById(R.id.ivSessionImage);
        imgProfile = (ImageView) rootView.findViewById(R.id.imgProfile);
        imgCertificate = (ImageView) rootView.findViewById(R.id.imgCertificate);
        imgProgress = (ImageView) rootView.findViewById(R.id.imgProgress);
        tvUnitSubTitle = (TextView) rootView.findViewById(R.id.tvUnitSubTitle);
        tvUnitTitle = (TextView) rootView.findViewById(R.id.tvUnitTitle);
        tvAskQuestion = (TextView) rootView.findViewById(R.id.tvAskQuestion);
        tvProfile = (TextView) rootView.findViewById(R.id.tvProfile);
        tvProgress = (TextView) rootView.findViewById(R.id.tvProgress);
        btnCafe = (AppCompatImageView) rootView.findViewById(R.id.btnCafe);
        vLock = rootView.findViewById(R.id.vLock);
        ivDestSessionImage = rootView.findViewById(R.id.ivDestSessionImage);
        imgBtnCafe = (AppCompatImageView) rootView.findViewById(R.id.imgBtnCafe);
        ivPlay = (AppCompatImageView) rootView.findViewById(R.id.ivPlay);
    }

    private void startIconAnimations() {

        // The overlay starts hidden; animateUnitOpen makes it visible.
        panelSessions.setVisibility(View.INVISIBLE);
        vLock.setVisibility(View.GONE);

        // Below KitKat the cafe button shows a static cup. Newer versions run its frame animation
        // plus a pulse that scales btnCafe between 1 and 1.1 on each axis over 800 ms, reversing
        // forever.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // btnCafe
            imgBtnCafe.setImageResource(R.drawable.ic_cup);
        } else {
            imgBtnCafe.setBackgroundResource(R.drawable.cafe_button_anim);
            ((AnimationDrawable) imgBtnCafe.getBackground()).start();

            // Two separate animators drive scaleX and scaleY with equal timing, so the pulse stays
            // uniform.
            com.nineoldandroids.animation.ObjectAnimator pulse = com.nineoldandroids.animation.ObjectAnimator.ofFloat(btnCafe, "scaleX", 1f, 1.1f);
            pulse.setDuration(800L);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.start();

            pulse = com.nineoldandroids.animation.ObjectAnimator.ofFloat(btnCafe, "scaleY", 1f, 1.1f);
            pulse.setDuration(800L);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.start();
        }

        // The play icon pulses on every version, from 1 to 1.18 over 630 ms and reversing
        // indefinitely, but it is only visible once animateUnitOpen positions it.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(ivPlay, "scaleX", 1f, 1.18f).setDuration(630);
        scaleXAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleXAnimator.start();

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(ivPlay, "scaleY", 1f, 1.18f).setDuration(630);
        scaleYAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleYAnimator.start();
    }

    /**
     * Any "com.taldetia.college.payment" broadcast forces a full reload that bypasses the cache.
     */
    private void registerPaymentReceiver() {
        // Unregistering any earlier receiver keeps a single registration when the view is
        // recreated within the same fragment instance.
        if (paymentReceiver != null)
            mainActivity.unregisterReceiver(paymentReceiver);
        IntentFilter intentFilter = new IntentFilter("com.taldetia.college.payment");

        paymentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Always forced, so the cached list is bypassed. Because selectedPosition is -1,
                // the load uses the loading panel and also closes any open session overlay.
                loadUnits(true, -1, null);
            }
        };
        mainActivity.registerReceiver(paymentReceiver, intentFilter);
    }

    //////////////////////////////////////////////////////////////////////

    private void startAskAnimation() {

        // The badge stays hidden until loadUnreadCount's response reports at least one unread
        // ticket.
        tvUnreadMessage.setVisibility(View.GONE);
        loadUnreadCount();

        // The pivot is set after layout, when the size is known, so the label scales toward its
        // right edge and vertical centre.
        tvAskQuestion.post(new Runnable() {
            @Override
            public void run() {
                tvAskQuestion.setPivotX(tvAskQuestion.getWidth());
                tvAskQuestion.setPivotY(tvAskQuestion.getHeight() / 2);
            }
        });

        // One period serves both as the first delay and as the interval between toggles.
        int timeInterval;
        timeInterval = 2000;

        askHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    // Each tick toggles the label. At full size it shrinks to 0 in 400 ms. At 0 it
                    // grows back and its text switches between the privateTeacher string and the
                    // teacher's full name, or askMeYourQuestion when there is no name. The text
                    // therefore changes on every other tick, which is every 4 s at the 2 s
                    // interval.
                    if (tvAskQuestion.getScaleX() == 0) {
                        tvAskQuestion.animate().scaleX(1).scaleY(1).setDuration(400).start();

                        if (tvAskQuestion.getText().toString().equals(mainActivity.getString(R.string.privateTeacher))) {
                            String name = mainActivity.getString(R.string.askMeYourQuestion);
                            if (supportTeacher != null)
                                name = supportTeacher.getFullName();
                            if (CommonUtils.isNullOrEmpty(name)) {
                                name = mainActivity.getString(R.string.askMeYourQuestion);
                            }
                            tvAskQuestion.setText(name);
                        } else {
                            tvAskQuestion.setText(R.string.privateTeacher);
                        }
                    } else {
                        tvAskQuestion.animate().scaleX(0).scaleY(0).setDuration(400).start();
                    }

                    // The runnable reposts itself. An exception thrown before this line ends the
                    // loop, because the repost is then skipped.
                    askHandler.postDelayed(this, timeInterval);
                } catch (Exception ex) {
                }
            }
        }, timeInterval);
    }

    private void loadUnreadCount() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(final ServerResponse serverResponse) {
                // Non-200 responses leave the badge as it is.
                if (serverResponse.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse.getBody());
                        JSONArray resultArray = jsonObject.optJSONArray(ResponseField.results.name());
                        // Reset before counting so that a repeated load does not accumulate. Each
                        // ticket in results adds one when isUnread holds.
                        unreadCount = 0;
                        for (int i = 0; i < resultArray.length(); i++) {
                            Ticket ticket = new Ticket();
                            ticket.parseJson(resultArray.optJSONObject(i));

                            if (ticket.isUnread())
                                unreadCount++;
                        }

                        // update ui
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the UI thread through runOnUiThread, whatever thread
                                // delivered the response; a count of 0 hides the badge.
                                if (unreadCount > 0) {
                                    tvUnreadMessage.setText(String.valueOf(unreadCount));
                                    tvUnreadMessage.setVisibility(View.VISIBLE);
                                } else {
                                    tvUnreadMessage.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ContentValues parameter = new ContentValues();
        // The request sends the user's key as Authorization, with the language formatted into the
        // tickets endpoint.
        parameter.put(ParamKey.Authorization.name(), MainActivity.userProfile.getKey());
        String url = String.format(AppConfig.ApiEndpoints.TICKETS, BaseActivity.language);
        ApiClient.sendInBackground(mainActivity, url, parameter, callback);
    }

    //////////////////////////////////////////////////////////////////////

    int[] panelSize = new int[2];
    /**
     * panelSize and panelLocation hold panelSessions' width, height and top-left corner relative
     * to panelMain. setupGallery captures them 100 ms after it runs; until then every entry reads
     * zero.
     */
    int[] panelLocation = new int[2];
    /**
     * Card width in pixels, computed in findViews.
     */
    private int unitViewWidth;
    /**
     * Index of the last unit opened through the gallery, -1 until one is. onActivityResult uses it
     * to redraw and reload that unit.
     */
    private int selectedUnitIndex = -1;
    /**
     * Index of the tile last launched as a session. bindSessionPanel shows a spinner on it while
     * reloadSession is true.
     */
    private int selectedSessionIndex = -1;

    /**
     * Loads in two phases. A cached list for this level, when present and not forced, is parsed at
     * once, and then the network is always queried. A selectedPosition of -1 means a plain list
     * load, which closes the overlay and uses the inline loading panel. Any other value rebinds
     * that unit's tiles and shows a dialog while loading. onDone runs after a successful parse.
     */
    public void loadUnits(final boolean forceRefresh, final int selectedPosition, final View.OnClickListener onDone) {
        final int levelNumber = PreferenceHelper.getIntOrMinusOne(mainActivity, "level");

        if (selectedPosition == -1)
            closeSessionPanel();

        final JSONObject cachedJson = UnitsCache.getUnitsListCache(mainActivity, levelNumber);
        // Stays true only when nothing was shown from the cache. The network parse reuses this
        // value, so once the cache has been shown, the fresh list no longer moves the gallery to
        // the current unit.
        boolean fromNetwork = true;
        if (cachedJson != null && !forceRefresh) {
            // for fast loading!
            parseUnits(cachedJson, true, selectedPosition);
            fromNetwork = false;
        }

        // The level is appended before String.format, so only the language fills the endpoint's
        // format specifier. With no stored level the query carries level=-1.
        String url = String.format(AppConfig.ApiEndpoints.UNITS_V2 + "&level=" + levelNumber, BaseActivity.language);
        final boolean finalFromNetwork = fromNetwork;
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse serverResponse) {
                if (serverResponse.getStatusCode() == 200 && serverResponse.getBody() != null) {
                    // save response to the levels cache
                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse.getBody());
                        JSONArray array = parseUnits(jsonObject, finalFromNetwork, selectedPosition);
                        if (onDone != null)
                            onDone.onClick(null);

                        // An empty or missing units array shows a retry error that repeats the
                        // same forceRefresh with selection -1, and that response is not cached.
                        if (array == null || array.length() == 0) {
                            mainActivity.showLoadingError(UnitListFragment.this.getString(R.string.str_error_no_data), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    loadUnits(forceRefresh, -1, null);
                                }
                            });

                            return;
                        }

                        // Only a non-empty list reaches the per-level cache that loadUnits reads
                        // at its start.
                        UnitsCache.saveUnitsListCache(mainActivity, levelNumber, jsonObject);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (cachedJson != null && !forceRefresh) {
                    panelLoadingView.setVisibility(View.GONE);
                }
            }
        };
        ContentValues parameter = new ContentValues();
        parameter.put(ParamKey.Authorization.name(), MainActivity.userProfile.getKey());
        if (selectedPosition == -1)
            ApiClient.sendWithPanel(mainActivity, url, parameter, callback, panelLoadingView);
        else
            ApiClient.sendWithDialog(mainActivity, url, parameter, callback, false);
    }

    /**
     * Requests the content stream in the background with no parameters. Only the first element of
     * result is parsed into a MediaItem; an empty or missing array leaves it freshly constructed.
     */
    private void loadCafeStatus() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(final ServerResponse serverResponse) {

                if (serverResponse.getStatusCode() == 200) {
                    final long lastSeenCafeTime = PreferenceHelper.getLong(mainActivity, "lastSeenCafeTime", 0L);
                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse.getBody());
                        JSONArray resultArray = jsonObject.optJSONArray(ResponseField.result.name());
                        final MediaItem mediaItem = new MediaItem();
                        if (resultArray != null && resultArray.length() > 0) {
                            mediaItem.fromJson(resultArray.optJSONObject(0));
                        }

                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ContentValues parameter = new ContentValues();
        ApiClient.sendInBackground(mainActivity, AppConfig.ApiEndpoints.CONTENT_STREAM, parameter, callback);
    }

    /**
     * Rebuilds all unit state from one response, whether the JSON came from the cache or the
     * network. It returns the raw units array, or null when that key is missing, in which case the
     * previous units list and adapter stay in place. fromNetwork decides whether the gallery jumps
     * to the current unit. A selectedPosition of -1 resets the overlay; any other index rebinds
     * that unit's tiles.
     */
    private JSONArray parseUnits(JSONObject jsonObject, final boolean fromNetwork, int selectedPosition) {
        // supportTeacher is replaced on every parse, including parses from the cache.
        supportTeacher = new User();
        supportTeacher.parseJson(jsonObject.optJSONObject(ResponseField.support.name()));

        // The licence flag is also written to preferences under certificateActivate.
        this.canGetLicence = jsonObject.optBoolean(ResponseField.can_get_licence_v2.name());
        PreferenceHelper.setBoolean(mainActivity, "certificateActivate", this.canGetLicence);
        // Only a plain list load refreshes the profile views and hides every overlay piece.
        // vLock's alpha is reset to 0 so its next fade-in starts from transparent.
        if (selectedPosition == -1) {
            updateProfileViews();

            panelSessions.setVisibility(View.INVISIBLE);
            ivSessionImage.setVisibility(View.GONE);
            panelSessionTitle.setVisibility(View.GONE);
            viewBackSessions.setVisibility(View.GONE);
            vLock.setVisibility(View.GONE);
            vLock.setAlpha(0);
        }
        JSONArray unitArray = jsonObject.optJSONArray(ResponseField.units.name());
        if (unitArray == null)
            return null;

        // A new list object replaces the old one. Adapters read units at bind time, so the new
        // adapter installed below picks it up.
        units = new ArrayList<Chapter>();
        for (int i = 0; i < unitArray.length(); i++) {
            JSONObject unitObj = unitArray.optJSONObject(i);
            Chapter unit = new Chapter().parseJson(unitObj);
            units.add(unit);
        }

        // sort units by their order
        Collections.sort(units, new Comparator<Chapter>() {
            @Override
            public int compare(Chapter obj1, Chapter obj2) {
                // Sorts ascending by getOrder; for example, orders 3, 1, 2 become 1, 2, 3.
                // Collections.sort is stable, so units with equal order keep their response order.
                if (obj1.getOrder() == obj2.getOrder()) {
                    return 0;
                } else if (obj1.getOrder() > obj2.getOrder()) {
                    return 1;
                } else if (obj1.getOrder() < obj2.getOrder()) {
                    return -1;
                }
                return 0;
            }
        });

        // add degree unit
        if (canGetLicence) {
            // The certificate placeholder is appended after sorting, so it is always the last
            // element. Its id of -1 is how the adapter, the gallery click handler and the teacher
            // button recognise it.
            Chapter degreeUnit = new Chapter();
            degreeUnit.setId(-1L);
            degreeUnit.setColor("#64caae");

            ivDegree.setVisibility(View.VISIBLE);
            units.add(degreeUnit);
        } else {
            ivDegree.setVisibility(View.GONE);
        }

        // Only a network parse of a plain list moves the gallery. For example, units that are
        // done, done, open, locked give currentUnitIndex 2. If every unit is done or locked, the
        // index stays 0.
        boolean moveToCurrent = fromNetwork && selectedPosition == -1;
        if (moveToCurrent) {
            currentUnitIndex = 0;
            for (int i = 0; i < units.size(); i++) {
                Chapter unit = units.get(i);
                if (!unit.isDone() && !unit.isLocked()) {
                    currentUnitIndex = i;
                    break;
                }
            }
        } else if (selectedPosition != -1) {
            // With a selected position, the gallery index follows it and the tiles are rebound
            // with reloadSession false, which clears the session spinner.
            currentUnitIndex = selectedPosition;
            Chapter chapter = units.get(selectedPosition);
            int color = Color.parseColor(chapter.getColor());
            showUnitInfo(selectedPosition, chapter, color, false);
        }

        // Skipped for an empty list, so the gallery keeps its previous adapter and the progress
        // bar is left unchanged.
        if (galleryView != null && !units.isEmpty()) {

            shouldRefreshGallery = true;
            galleryView.setAdapter(createAdapter());

            // The jump waits until the RecyclerView has laid out the new adapter, and then a
            // further 500 ms. shouldRefreshGallery lets only the first of these delayed runs act.
            galleryView.post(new Runnable() {
                @Override
                public void run() {
                    final RecyclerView rv = galleryView.getRecyclerView();

                    rv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            // wait briefly for the layout to settle before moving to the current unit
                            galleryView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (shouldRefreshGallery) {
                                        shouldRefreshGallery = false;

                                        if (fromNetwork) {
                                            galleryView.setCurrentIndex(currentUnitIndex);
                                        }
                                    }

                                }
                            }, 500);

                            // remove the listener once the initial index has been applied
                            if (!shouldRefreshGallery) {
                                // The listener is removed on a layout pass after the delayed run
                                // has cleared the flag. Earlier passes each queue another delayed
                                // run, which then finds the flag false and does nothing.
                                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                }
            });

            updateProgressBar();
        }

        return unitArray;
    }

    /**
     * Computes the percentage of finished real units, leaving out the placeholder, with integer
     * division. For example, 5 real units with 2 done give 2 * 100 / 5 = 40, and 1 of 3 gives 33.
     */
    private void updateProgressBar() {
        int unitCount = units.size();
        if (canGetLicence) --unitCount;

        int doneCount = 0;
        for (int i = 0; i < unitCount; i++) {
            Chapter unit = units.get(i);
            if (unit.isDone()) {
                ++doneCount;
            }
        }

        int progress = (doneCount * 100) / unitCount;
        unitPassProgress.setProgress(progress);
    }

    /**
     * Measures the session panel 100 ms after being called and stores its size and its position
     * relative to panelMain for animateUnitOpen. For example, panelSessions at screen (0, 300) and
     * panelMain at (0, 80) give panelLocation (0, 220). The adapter installed here shows whatever
     * units list is held at that moment, until parseUnits replaces it.
     */
    private void setupGallery() {

        panelSessions.postDelayed(new Runnable() {
            public void run() {
                panelSize[0] = panelSessions.getWidth();
                panelSize[1] = panelSessions.getHeight();
                panelSessions.getLocationOnScreen(panelLocation);

                int[] location = new int[2];
                panelMain.getLocationOnScreen(location);

                panelLocation[0] -= location[0];
                panelLocation[1] -= location[1];
            }
        }, 100);
        galleryView.setViewWidth(unitViewWidth);
        galleryView.setAdapter(createAdapter());
        galleryView.setOnCenterViewClickListener(createCenterClickListener());
        galleryView.setSelectedItemChangedListener(new GalleryView.OnSelectedItemChangedListener() {
            @Override
            public void onSelectedItemChanged(View view, int position) {
            }
        });
    }

    /**
     * Tapping the centred card opens the certificate dialog for the placeholder. Any other card
     * records its unit, plays the open animation and binds its tiles. The colour is parsed before
     * the branch, so every unit, the placeholder included, needs a colour that Color.parseColor
     * accepts.
     */
    private GalleryView.OnCenterViewClickListener createCenterClickListener() {
        return new GalleryView.OnCenterViewClickListener() {
            @Override
            public void onCenterViewClick(View view, int position) {
                final Chapter unit = units.get(position);

                firebaseAnalytics.logEvent("unit_select", new Bundle());
                isFirstVisit = false;

                int color = Color.parseColor(unit.getColor());

                if (unit.getId() == -1) {
                    ivDegree.performClick();
                } else {
                    selectedUnitIndex = position;

                    animateUnitOpen(view, unit, color);

                    showUnitInfo(position, unit, color, false);
                }
            }
        };
    }


    /**
     * Binds each card from units by position at bind time. A fresh adapter is created for each
     * parse instead of notifying the old one.
     */
    private RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = mainActivity.getLayoutInflater().inflate(R.layout.fragment_unit, parent, false);
                View panel = view.findViewById(R.id.panelMain);
                // Each card's inner panel is forced to unitViewWidth, matching the width given to
                // the gallery in setupGallery.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(unitViewWidth, RelativeLayout.LayoutParams.MATCH_PARENT);

                panel.setLayoutParams(params);

                return new UnitViewHolder(view);
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                UnitViewHolder unitViewHolder = (UnitViewHolder) holder;
                final Chapter chapter = units.get(position);
                // The placeholder card shows the certificate title, a level label and a bundled
                // cover image, with no pass count.
                if (chapter.getId() == -1) {
                    //found degree unit!
                    unitViewHolder.passedView.setVisibility(View.GONE);
                    unitViewHolder.titleView.setText(R.string.certificateTest);
                    // Reads as the level string, a colon, then levelShortName's text.
                    unitViewHolder.subtitleView.setText(UnitListFragment.this.getString(R.string.level) + ":" + levelShortName());

                    unitViewHolder.progressLoading.setVisibility(View.GONE);
                    unitViewHolder.unitImage.setImageResource(R.drawable.img_cover_graduate);
                    Picasso.with(mainActivity)
                            .load(R.drawable.img_cover_graduate)
                            .into(unitViewHolder.unitImage, imageCallback(unitViewHolder));

                } else {
                    unitViewHolder.passedView.setVisibility(View.VISIBLE);
                    unitViewHolder.titleView.setText(chapter.getTitle());
                    unitViewHolder.subtitleView.setText(chapter.getName());

                    // The spinner stays until Picasso reports success or error through
                    // imageCallback.
                    unitViewHolder.progressLoading.setVisibility(View.VISIBLE);
                    String imageUrl = chapter.getImage();

                    Picasso.with(mainActivity).load(imageUrl).into(unitViewHolder.unitImage, imageCallback(unitViewHolder));

                    boolean isDone = chapter.isDone();

                    int passCount = 0;
                    for (Session session : chapter.getSessions()) {
                        if (session.isPassed())
                            passCount++;
                    }
                    // The count is always shown over the literal 7, whatever the unit's session
                    // count. For example, three passed sessions give "3/7", which is converted to
                    // Persian digits for fa.
                    String text = passCount + "/" + 7;

                    if (BaseActivity.language.equals("fa")) {
                        text = CommonUtils.toPersianDigitsString(text);
                    }

                    unitViewHolder.passedView.setText(text);
                }

                // The card background is tinted by multiplying it with the unit colour, including
                // the placeholder's fixed colour.
                Drawable colorDrawable = unitViewHolder.panelContent.getBackground();
                int color = Color.parseColor(chapter.getColor());
                colorDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

                // For fa, both labels are rewritten with Persian digits after the text set above.
                // Other languages use the georgia font fields in italic.
                if (BaseActivity.language.equals("fa")) {
                    unitViewHolder.titleView.setTypeface(BaseActivity.behdadFont);
                    unitViewHolder.subtitleView.setTypeface(BaseActivity.behdadFont);
                    unitViewHolder.passedView.setTypeface(BaseActivity.behdadFont);

                    unitViewHolder.titleView.setText(CommonUtils.toPersianDigitsString(unitViewHolder.titleView.getText().toString()));
                    unitViewHolder.subtitleView.setText(CommonUtils.toPersianDigitsString(unitViewHolder.subtitleView.getText().toString()));
                } else {
                    unitViewHolder.titleView.setTypeface(BaseActivity.georgiaBoldFont, Typeface.ITALIC);
                    unitViewHolder.subtitleView.setTypeface(BaseActivity.georgiaItalicFont, Typeface.ITALIC);
                    unitViewHolder.passedView.setTypeface(BaseActivity.georgiaItalicFont, Typeface.ITALIC);
                }
            }

            // Maps levels 1 to 4 to their short names. Any other value, including -1 for no stored
            // level, gives an empty string.
            private String levelShortName() {

                int levelNumber = PreferenceHelper.getIntOrMinusOne(mainActivity, "level");
                if (levelNumber == 1)
                    return mainActivity.getString(R.string.level_very_easy_short);
                else if (levelNumber == 2)
                    return mainActivity.getString(R.string.level_easy_short);
                else if (levelNumber == 3)
                    return mainActivity.getString(R.string.level_medium_short);
                else if (levelNumber == 4)
                    return mainActivity.getString(R.string.level_hard_short);

                return "";
            }

            // Reads the fragment's current units list at call time, not a copy taken when the
            // adapter was made.
            @Override
            public int getItemCount() {
                return units.size();
            }

            // Both outcomes hide the card's spinner, so a failed image load does not leave it
            // spinning.
            private Callback imageCallback(final UnitViewHolder holder) {
                return new Callback() {
                    @Override
                    public void onSuccess() {
                        holder.progressLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        holder.progressLoading.setVisibility(View.GONE);
                    }
                };
            }

            class UnitViewHolder extends RecyclerView.ViewHolder {

                TextView titleView, subtitleView, passedView;
                LinearLayout panelContent;
                ImageView unitImage;
                View progressLoading;

                public UnitViewHolder(View view) {
                    super(view);
                    titleView = (TextView) view.findViewById(R.id.tvTitle);
                    subtitleView = (TextView) view.findViewById(R.id.tvSubTitle);
                    passedView = (TextView) view.findViewById(R.id.tvPassSession);
                    panelContent = (LinearLayout) view.findViewById(R.id.panelContent);
                    unitImage = (ImageView) view.findViewById(R.id.ivUnit);
                    progressLoading = view.findViewById(R.id.progressLoading);
                }
            }
        };
    }

    /**
     * Fills the overlay title and binds the eight tiles for one unit; reloadSession only decides
     * whether the tile at selectedSessionIndex shows a spinner. It is called from the gallery
     * click, from parseUnits with a selected position, and from onActivityResult.
     */
    private void showUnitInfo(int position, final Chapter chapter, int color, boolean reloadSession) {
        if (BaseActivity.language.equals("fa")) {
            tvUnitTitle.setTypeface(BaseActivity.behdadFont);
            tvUnitSubTitle.setTypeface(BaseActivity.behdadFont);

            tvUnitTitle.setText(CommonUtils.toPersianDigitsString(chapter.getTitle()));
            tvUnitSubTitle.setText(CommonUtils.toPersianDigitsString(chapter.getName()));
        } else {
            tvUnitTitle.setText(chapter.getTitle());
            tvUnitSubTitle.setText(chapter.getName());

            tvUnitTitle.setTypeface(BaseActivity.georgiaBoldFont);
            tvUnitSubTitle.setTypeface(BaseActivity.georgiaItalicFont);
        }

        // The video listener is set only when the unit has a tutorial video.
        if (!CommonUtils.isNullOrEmpty(chapter.getTutorialVideo())) {
            ivPlay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(mainActivity, VideoPlayerDialogActivity.class);
                    intent.putExtra(ResponseField.video_url.name(), chapter.getTutorialVideo());
                    startActivity(intent);
                }
            });
        }

        // Tile i shows session i. With n sessions, tile n becomes the college plus tile and any
        // later tiles hide. For example, 6 sessions fill tiles 0 to 5, tile 6 is college plus and
        // tile 7 is invisible.
        bindSessionPanel(0, panelSessions.findViewById(R.id.panelSession1), chapter, color, position, reloadSession);
        bindSessionPanel(1, panelSessions.findViewById(R.id.panelSession2), chapter, color, position, reloadSession);
        bindSessionPanel(2, panelSessions.findViewById(R.id.panelSession3), chapter, color, position, reloadSession);
        bindSessionPanel(3, panelSessions.findViewById(R.id.panelSession4), chapter, color, position, reloadSession);
        bindSessionPanel(4, panelSessions.findViewById(R.id.panelSession5), chapter, color, position, reloadSession);
        bindSessionPanel(5, panelSessions.findViewById(R.id.panelSession6), chapter, color, position, reloadSession);
        bindSessionPanel(6, panelSessions.findViewById(R.id.panelSession7), chapter, color, position, reloadSession);
        bindSessionPanel(7, panelSessions.findViewById(R.id.panelSession8), chapter, color, position, reloadSession);

        // The ninth slot is hidden first and is shown again only by showDayDiscount.
        panelSessions.findViewById(R.id.panelSession9).setVisibility(View.INVISIBLE);

        // Requires discount time left and no payment; showDayDiscount then also requires the
        // DayDiscountInSession preference.
        if (!MainActivity.userProfile.hasPayment() && MainActivity.userProfile.getDiscountRemainingMillis() > 0) {
            showDayDiscount(chapter, panelSessions.findViewById(R.id.panelSession9));
        }
    }

    /**
     * Turns the ninth slot into a gift tile with a red discount countdown. Tapping it opens the
     * authentication screen at page position 1.
     */
    private void showDayDiscount(final Chapter chapter, final View panel) {
        if (!PreferenceHelper.getBoolean(mainActivity, "DayDiscountInSession", false))
            return;
        final int passColor = ContextCompat.getColor(mainActivity, R.color.medGrayText);

        panel.setVisibility(View.VISIBLE);
        SessionPanelHolder holder = new SessionPanelHolder();
        // The holder is created once per slot and kept in its tag. It leaves out tvTimer, which
        // this tile never uses.
        if (panel.getTag() == null) {
            holder.panelMain = panel.findViewById(R.id.panelMain);
            holder.progressLoading = panel.findViewById(R.id.progressLoading);
            holder.tvName = (TextView) panel.findViewById(R.id.tvName);
            holder.tvTitle = (TextView) panel.findViewById(R.id.tvTitle);
            holder.ivPassed = (ImageView) panel.findViewById(R.id.ivPassed);
            holder.ivLock = (ImageView) panel.findViewById(R.id.ivLock);
            holder.ivIcon = (ImageView) panel.findViewById(R.id.ivIcon);
            holder.ivBadge = (ImageView) panel.findViewById(R.id.ivBadge);
            panel.setTag(holder);
        } else {
            holder = (SessionPanelHolder) panel.getTag();
        }

        holder.progressLoading.setVisibility(View.GONE);
        holder.panelMain.setBackgroundResource(R.drawable.bg_unit_session_pass);
        holder.tvName.setTextColor(passColor);
        holder.tvTitle.setTextColor(passColor);
        holder.ivLock.setVisibility(View.GONE);
        holder.ivIcon.setVisibility(View.VISIBLE);
        holder.ivIcon.setImageResource(R.drawable.parsa_ic_gift_box);
        holder.tvName.setVisibility(View.GONE);
        holder.ivPassed.setVisibility(View.GONE);

        holder.tvTitle.setText(R.string.tutorialVideo);
        holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, CommonUtils.dpToPx(mainActivity, 12));
        holder.tvTitle.setTextColor(Color.parseColor("#ed1e24"));

        holder.ivBadge.setVisibility(View.VISIBLE);
        // The countdown writes into tvTitle, so from its first tick the remaining time replaces
        // the tutorialVideo label. Starting it also cancels any session countdown already running.
        startCountdown(MainActivity.userProfile.getDiscountRemainingMillis(), holder);

        holder.panelMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent authActivityIntent = new Intent(mainActivity, AuthenticationActivity.class);
                authActivityIntent.putExtra(ParamKey.PagePosition.name(), 1);
                startActivity(authActivityIntent);
            }
        });
    }

    /**
     * Writes the remaining time into the holder's tvTitle as hh:mm:ss once a second. For example,
     * 3,725,000 ms gives sec 3725, h 1, m 2 and s 5, shown as "01:02:05". Hours are not wrapped,
     * so 30 hours show as 30.
     */
    private void startCountdown(long milliSeconds, final SessionPanelHolder holder) {
        if (countDownTimer != null)
            countDownTimer.cancel();

        countDownTimer = new CountDownTimer(milliSeconds, 1000) {
            public void onTick(long millisUntilFinished) {

                long sec = millisUntilFinished / 1000;

                int h = (int) (sec / 3600);
                int m = (int) (sec % 3600 / 60);
                long s = sec % 60;

                String msg = String.format("%02d:%02d:%02d", h, m, s);
                if (BaseActivity.language.equals("fa")) {
                    // convert to persian
                    msg = CommonUtils.toPersianDigitsString(msg);
                }
                holder.tvTitle.setText(msg);
            }

            public void onFinish() {
                holder.tvTitle.setText("00:00:00");
            }
        }.start();
    }

    /**
     * Binds one tile in one of three states: a session (passed, locked or open), the college plus
     * entry just after the last session, or hidden beyond that. The click listener is replaced on
     * every bind, so it always refers to the latest unit and index.
     */
    private void bindSessionPanel(final int index, View panel, final Chapter chapter, int color, final int unitIndex, boolean reloadSession) {
        final int passColor = ContextCompat.getColor(mainActivity, R.color.medGrayText);
        final int lockColor = ContextCompat.getColor(mainActivity, R.color.lightGrayControlBgDisabled);

        SessionPanelHolder holder = new SessionPanelHolder();
        if (panel.getTag() == null) {
            holder.panelMain = panel.findViewById(R.id.panelMain);
            holder.progressLoading = panel.findViewById(R.id.progressLoading);
            holder.tvName = (TextView) panel.findViewById(R.id.tvName);
            holder.tvTitle = (TextView) panel.findViewById(R.id.tvTitle);
            holder.tvTimer = (TextView) panel.findViewById(R.id.tvTimer);
            holder.ivPassed = (ImageView) panel.findViewById(R.id.ivPassed);
            holder.ivLock = (ImageView) panel.findViewById(R.id.ivLock);
            holder.ivIcon = (ImageView) panel.findViewById(R.id.ivIcon);
            panel.setTag(holder);
        } else {
            holder = (SessionPanelHolder) panel.getTag();
        }
        panel.setVisibility(View.VISIBLE);

        if (index < chapter.getSessions().size()) {
            // bind panel
            final Session session = chapter.getSessions().get(index);

            holder.ivIcon.setVisibility(View.GONE);

            if (session.isPassed()) {
                // passed
                holder.ivPassed.setVisibility(View.VISIBLE);

                holder.panelMain.setBackground(null);
                holder.panelMain.setBackgroundResource(R.drawable.bg_unit_session_pass);

                holder.tvName.setTextColor(passColor);
                holder.tvTitle.setTextColor(passColor);
                holder.ivLock.setVisibility(View.GONE);
            } else if (!session.isOpen()) {
                // lock
                holder.ivPassed.setVisibility(View.GONE);
                holder.panelMain.setBackgroundResource(R.drawable.bg_unit_session_lock);

                holder.tvName.setTextColor(lockColor);
                holder.tvTitle.setTextColor(lockColor);
                holder.ivLock.setVisibility(View.VISIBLE);

                // A locked session's opening time comes from one of two sources: a server
                // timestamp or a stored open date. The timer appears when the timestamp is
                // positive or the stored date lies in the future, and is hidden otherwise.
                long openDate = Session.getSessionOpenDate(mainActivity, session.getId());
                if (!(session.getOpenTimestamp() > 0 || openDate > System.currentTimeMillis())) {
                    holder.tvTimer.setVisibility(View.GONE);
                } else {
                    long currentDate = System.currentTimeMillis();

                    long delay;
                    if (session.getOpenTimestamp() > 0) {
                        // With a timestamp, the delay subtracts loadedAt and the time elapsed
                        // since createdAt. For example, timestamp 10,000, loadedAt 4,000,
                        // createdAt 100,000 and now 102,000 give 10,000 - 4,000 - 2,000 = 4,000
                        // ms. A delay of 0 or less shows the timer without starting a countdown.
                        delay = session.getOpenTimestamp() - session.getLoadedAt() - (currentDate - session.getCreatedAt());
                    } else {
                        delay = openDate - currentDate;
                    }

                    if (delay > 0) {
                        // Uses the single shared countDownTimer, so only the locked tile bound
                        // last keeps counting, and its time goes into tvTitle.
                        startCountdown(delay, holder);
                    }
                    holder.tvTimer.setVisibility(View.VISIBLE);
                }

            } else {
                // open
                holder.ivPassed.setVisibility(View.GONE);

                holder.panelMain.setBackgroundResource(R.drawable.bg_unit_session_current);
                holder.tvName.setTextColor(passColor);
                holder.tvTitle.setTextColor(passColor);
                holder.ivLock.setVisibility(View.GONE);
            }

            String sessionIndexText = "" + session.getOrder();
            if (BaseActivity.language.equals("fa")) {
                sessionIndexText = CommonUtils.toPersianDigitsString(sessionIndexText);
            }
            holder.tvName.setText(sessionIndexText);
            holder.tvTitle.setText(mainActivity.getString(R.string.srt_session));

            // Session types ending in review show the review label without a number.
            if (session.getType().endsWith("review")) {
                holder.tvTitle.setText(mainActivity.getString(R.string.str_review));
                holder.tvName.setVisibility(View.GONE);
            } else {
                holder.tvName.setVisibility(View.VISIBLE);
            }

            // Only the tile launched last shows a spinner, and only when it is redrawn with
            // reloadSession true.
            if (reloadSession && selectedSessionIndex == index)
                holder.progressLoading.setVisibility(View.VISIBLE);
            else
                holder.progressLoading.setVisibility(View.GONE);
        } else if (index == chapter.getSessions().size()) {
            // show college plus layout!
            holder.progressLoading.setVisibility(View.GONE);
            holder.panelMain.setBackgroundResource(R.drawable.bg_unit_session_pass);
            holder.tvName.setTextColor(passColor);
            holder.tvTitle.setTextColor(passColor);
            holder.ivLock.setVisibility(View.GONE);
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.tvName.setVisibility(View.GONE);
            holder.ivPassed.setVisibility(View.GONE);

            holder.tvTitle.setText(mainActivity.getString(R.string.college_plus));
        } else {
            panel.setVisibility(View.INVISIBLE);
        }

        // Taps are ignored unless the tile's unit is still the gallery's centred card; unitIndex
        // was captured when the tile was bound.
        holder.panelMain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (unitIndex == galleryView.getCurrentIndex()) {
                    openSession(view, index, chapter, unitIndex);
                }
            }
        });
    }

    /**
     * An index below the session count opens that session or explains its lock. Any other index is
     * the college plus tile.
     */
    private void openSession(View view, int index, Chapter chapter, int unitIndex) {
        if (index < chapter.getSessions().size()) {
            // Records the unit's order as currentUnit and as an analytics user property before any
            // branch.
            PreferenceHelper.setInt(mainActivity, "currentUnit", chapter.getOrder());
            firebaseAnalytics.setUserProperty("Unit", String.valueOf(chapter.getOrder()));
            final Bundle bundle = new Bundle();

            firebaseAnalytics.logEvent("session_select", bundle);

            Session session = chapter.getSessions().get(index);
            if (session.isOpen()) {
                // open session
                Intent intent = new Intent(mainActivity, SessionViewActivity.class);
                intent.putExtra(ResponseField.session.name(), session.getRawJson());
                intent.putExtra(ParamKey.Position.name(), index);
                // Remembered so the tile can show a spinner when onActivityResult redraws it with
                // reloadSession true.
                selectedSessionIndex = index;
                intent.putExtra(ParamKey.Title.name(), chapter.getName());

                // EndSession marks the last real unit: with a licence the placeholder comes last,
                // so the index is size - 2, and without one it is size - 1. For example, 5 real
                // units plus the placeholder give 6 - 2 = 4, the same index as 5 - 1 without it.
                if ((canGetLicence && unitIndex == units.size() - 2) ||
                        (!canGetLicence && unitIndex == units.size() - 1))
                    intent.putExtra(ParamKey.EndSession.name(), true);
                // The result of request 1001 redraws this unit, reloads the list and may offer the
                // next-level dialog.
                startActivityForResult(intent, 1001);
            } else {
                // check authentication
                if (MainActivity.userProfile.isPremium()) {
                    // A premium user is told either that the session opens later, when the stored
                    // open date is in the future, or how locked sessions work.
                    long openDate = Session.getSessionOpenDate(mainActivity, session.getId());

                    if (openDate > System.currentTimeMillis())
                        new MaterialDialog.Builder(mainActivity)
                                .content(R.string.sessionOpenTime)
                                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                                .positiveText(R.string.commons_accept)
                                .show();
                    else
                        new MaterialDialog.Builder(mainActivity)
                                .content(R.string.msg_session_list_lock_tutorial)
                                .typeface(BaseActivity.behdadFont, BaseActivity.behdadFont)
                                .positiveText(R.string.commons_accept)
                                .show();
                } else {
                    // A non-premium user with discount time left and no payment gets the
                    // activity's payment dialog; everyone else gets PurchaseDialog.
                    if (!MainActivity.userProfile.hasPayment() && MainActivity.userProfile.getDiscountRemainingMillis() > 0) {
                        mainActivity.showPaymentDialog(false);
                    } else {
                        // ask authentication
                        new PurchaseDialog().show(mainActivity.getSupportFragmentManager(), PurchaseDialog.class.getName());
                    }
                }
            }

        } else {
            // on college plus click
            if (!MainActivity.userProfile.isPremium()) {
                if (!MainActivity.userProfile.hasPayment() && MainActivity.userProfile.getDiscountRemainingMillis() > 0) {
                    mainActivity.showPaymentDialog(false);
                } else {
                    // ask authentication
                    new PurchaseDialog().show(mainActivity.getSupportFragmentManager(), PurchaseDialog.class.getName());
                }
            } else {
                // Premium users open the college plus screen with this unit's id.
                Intent intent = new Intent(mainActivity, CollegePlusActivity.class);
                intent.putExtra(ResponseField.unit_id.name(), chapter.getId());
                startActivity(intent);
            }
        }
    }


    /**
     * True from the start of the animated open until the close button is tapped; the pre-KitKat
     * path never sets it.
     */
    public boolean isAnimateOpen = false;

    /**
     * Builds an overlay copy of the tapped card (background, image and title) at the card's
     * position. It then grows that copy to fill the session panel while the tiles, close button
     * and dimmed layer fade in. Screen positions are converted to offsets from panelMain. Below
     * KitKat the overlay jumps straight to its final layout.
     */
    private void animateUnitOpen(View v, final Chapter unit, int color) {

        final int[] location = new int[2];
        int[] destLocation = new int[2];
        final int[] imgLocation = new int[2];
        final int[] titleLocation = new int[2];

        int margin = getResources().getDimensionPixelSize(R.dimen.unitBottomMargin);
        int topMargin = getResources().getDimensionPixelSize(R.dimen.openUnitTopMargin);
        v.getLocationOnScreen(location);
        panelMain.getLocationOnScreen(destLocation);

        final ImageView imgView = (ImageView) v.findViewById(R.id.ivUnit);
        imgView.getLocationOnScreen(imgLocation);

        // The overlay image reuses the card's drawable, so nothing is reloaded.
        ivSessionImage.setImageDrawable(imgView.getDrawable());

        View titlePanel = v.findViewById(R.id.panelTitle);
        // Looked up here and not in findViews, which is why closeSessionPanel only works after a
        // first open.
        ivSessionClose = panelSessions.findViewById(R.id.ivSessionClose);
        ivSessionClose.setAlpha(0);

        titlePanel.getLocationOnScreen(titleLocation);

        // convert screen locations to positions inside the main panel
        location[0] -= destLocation[0];
        location[1] -= destLocation[1];
        // The background starts half the bottom margin lower than the card and a full margin
        // shorter. For example, a margin of 40 moves it down 20 and cuts its height by 40.
        location[1] += margin / 2;
        imgLocation[0] -= destLocation[0];
        imgLocation[1] -= destLocation[1];
        titleLocation[0] -= destLocation[0];
        titleLocation[1] -= destLocation[1];

        // Multiplying the background by the unit colour matches the card tint used in the adapter.
        viewBackSessions.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        final float nextWidth = v.getWidth();
        final float nextHeight = v.getHeight() - margin;
        RelativeLayout.LayoutParams vLayoutParams = new RelativeLayout.LayoutParams((int) nextWidth, (int) nextHeight);
        viewBackSessions.setLayoutParams(vLayoutParams);

        viewBackSessions.setX(location[0]);
        viewBackSessions.setY(location[1]);

        panelSessionTitle.setX(titleLocation[0]);
        panelSessionTitle.setY(titleLocation[1]);
        RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(titlePanel.getWidth(), titlePanel.getHeight());
        panelSessionTitle.setLayoutParams(titleLayoutParams);

        ivSessionImage.setX(imgLocation[0]);
        ivSessionImage.setY(imgLocation[1]);
        RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(imgView.getWidth(), imgView.getHeight());
        ivSessionImage.setLayoutParams(imgLayoutParams);

        panelItemSession.setAlpha(0);

        ivSessionImage.setVisibility(View.VISIBLE);
        panelSessionTitle.setVisibility(View.VISIBLE);
        panelSessions.setVisibility(View.VISIBLE);
        viewBackSessions.setVisibility(View.VISIBLE);

        // With the pivot at the top centre, the image and title scale downward from their top
        // edge, which the play icon's vertical formula relies on.
        ivSessionImage.setPivotY(0);
        ivSessionImage.setPivotX(imgView.getWidth() / 2);

        panelSessionTitle.setPivotY(0);
        panelSessionTitle.setPivotX(titlePanel.getWidth() / 2);

        // mTop is the panel height left over after the session grid and two large margins.
        // Example: panel 1200, sessions 600 and large size 50 give mTop 500, space 475, and with a
        // 400 px image imageScale 1.1875. panelSize is zero until setupGallery's delayed capture has
        // run.
        float mTop = panelSize[1] - getResources().getDimensionPixelSize(R.dimen.unitSessionsSize) - getResources().getDimensionPixelSize(R.dimen.sml_ui_large_size) * 2;
        float space = (int) (5.7f * mTop / 6f);
        final float imageScale = space / imgView.getHeight();

        final float titleDist = mTop / 3.5f / titlePanel.getHeight();

        // The title scale is capped at 1.1. With mTop 500 and a 100 px title, titleDist is about
        // 1.43, so the cap applies.
        final float titleScale = titleDist > 1.1f ? 1.1f : titleDist;

        final int imgWidthDiff = CommonUtils.dpToPx(mainActivity, 23);
        // Each dist value is the change from start to end, and at progress p the animator applies
        // start + dist * p. For example, a panel x of 0 and a card x of 40 give distX -40, so at p
        // 0.5 the background sits at x 20.
        final int distX = panelLocation[0] - location[0];
        final int distY = panelLocation[1] - location[1];

        final int distWidth = (int) (panelSize[0] - nextWidth);
        final int distHeight = (int) (panelSize[1] - nextHeight);

        // move to middle of panel and scale to fit panel top
        int destImg1 = (int) (ivDestSessionImage.getY() - imgLocation[1]);
        // At progress 1 the image's Y becomes ivDestSessionImage's Y plus half of topMargin minus
        // 5 dp, because destImg1 already subtracts imgLocation[1], which the animator adds back.
        final int destImgOffset = destImg1 + topMargin / 2 - CommonUtils.dpToPx(mainActivity, 5);
        // The title's final Y is the image target Y plus space, minus space / 6.5, plus half of
        // topMargin; subtracting titleLocation[1] cancels its start position. For example, a
        // target of 100, space 475 and topMargin 40 give 100 + 475 - 73.1 + 20 ≈ 521.9.
        final float destTitleY = ivDestSessionImage.getY() + space - titleLocation[1] + topMargin / 2 - space / 6.5f;

        viewBackSessions.setPivotX(nextWidth / 2f);
        viewBackSessions.setPivotY(0);

        // The close button and tiles fade in over 400 ms after a 500 ms delay, so they appear as
        // the 500 ms growth finishes. The dimmed layer starts its 600 ms fade at once.
        com.nineoldandroids.animation.ObjectAnimator closeAlpha = com.nineoldandroids.animation.ObjectAnimator.ofFloat(ivSessionClose, "alpha", new float[]{0f, 1f}).setDuration(400L);
        closeAlpha.setStartDelay(500L);
        closeAlpha.start();

        com.nineoldandroids.animation.ObjectAnimator itemsAlpha = com.nineoldandroids.animation.ObjectAnimator.ofFloat(panelItemSession, "alpha", new float[]{0f, 1f}).setDuration(400L);
        itemsAlpha.setStartDelay(500L);
        itemsAlpha.start();

        com.nineoldandroids.animation.ObjectAnimator.ofFloat(vLock, "alpha", new float[]{0f, 1f}).setDuration(600L).start();
        vLock.setVisibility(View.VISIBLE);
        ivSessionClose.setVisibility(View.VISIBLE);

        // On the pre-KitKat path, end positions and scales are set at once and the tiles appear
        // after 200 ms. Its close listener hides everything instantly and leaves isAnimateOpen
        // untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // older devices jump straight to the opened layout
            panelItemSession.postDelayed(new Runnable() {
                @Override
                public void run() {
                    panelItemSession.setVisibility(View.VISIBLE);
                }
            }, 200);

            viewBackSessions.getLayoutParams().width = (int) (distWidth + nextWidth);
            viewBackSessions.getLayoutParams().height = (int) (distHeight + nextHeight);

            viewBackSessions.setX(distX + location[0]);
            viewBackSessions.setY(distY + location[1]);

            ivSessionImage.setY(destImgOffset + imgLocation[1]);
            panelSessionTitle.setY(destTitleY + titleLocation[1]);

            ivSessionImage.setScaleY(imageScale);
            ivSessionImage.setScaleX(imageScale);

            panelSessionTitle.setScaleX(titleScale);
            panelSessionTitle.setScaleY(titleScale);

            viewBackSessions.animate().alpha(1).setDuration(600).start();
            panelSessionTitle.animate().alpha(1).setDuration(600).start();
            ivSessionImage.animate().alpha(1).setDuration(600).start();

            ivSessionClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    panelSessions.setVisibility(View.INVISIBLE);
                    ivSessionImage.setVisibility(View.GONE);
                    panelSessionTitle.setVisibility(View.GONE);
                    viewBackSessions.setVisibility(View.GONE);
                    vLock.setVisibility(View.GONE);
                    ivPlay.setVisibility(View.GONE);
                    panelItemSession.setVisibility(View.GONE);
                    panelItemSession.setAlpha(0);
                    ivSessionClose.setVisibility(View.GONE);
                }
            });

            ivPlay.post(new Runnable() {
                @Override
                public void run() {
                    if (!CommonUtils.isNullOrEmpty(unit.getTutorialVideo())) {
                        // The play icon is centred horizontally on the unscaled width and
                        // vertically on the scaled height. The vertical formula holds because
                        // pivotY is 0, so scaling keeps the image's top edge in place.
                        float x = (ivSessionImage.getWidth() - ivPlay.getWidth()) / 2 + ivSessionImage.getX();
                        float y = (ivSessionImage.getHeight() * ivSessionImage.getScaleY() - ivPlay.getHeight()) / 2f + ivSessionImage.getY();

                        ivPlay.setX(x);
                        ivPlay.setY(y);
                        ivPlay.setVisibility(View.VISIBLE);
                    }
                }
            });
            return;
        }

        // A 0-to-1 value animator over 500 ms interpolates every overlay property from the card
        // layout toward the panel layout.
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f).setDuration(500L);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float) animation.getAnimatedValue();
                int x = (int) (distX * progress + location[0]);
                int y = (int) (distY * progress + location[1]);
                int width = (int) (distWidth * progress + nextWidth);
                int height = (int) (distHeight * progress + nextHeight);
                int newImgOffset = (int) (destImgOffset * progress + imgLocation[1]);
                int newTitleY = (int) (destTitleY * progress + titleLocation[1]);
                // Scale moves linearly from 1 to the target. For example, an imageScale of 1.1875
                // at progress 0.5 gives 1 - (1 - 1.1875) * 0.5 = 1.09375.
                float newScale = 1.f - ((1.f - imageScale) * progress);
                float newTitleScale = 1.f - ((1.f - titleScale) * progress);

                // Width and height change through layout params, which need requestLayout;
                // position and scale are view properties and are set directly.
                viewBackSessions.getLayoutParams().width = width;
                viewBackSessions.getLayoutParams().height = height;
                viewBackSessions.requestLayout();
                viewBackSessions.setX(x);
                viewBackSessions.setY(y);

                ivSessionImage.setY(newImgOffset);
                ivSessionImage.setScaleX(newScale);
                ivSessionImage.setScaleY(newScale);
                panelSessionTitle.setY(newTitleY);
                panelSessionTitle.setScaleY(newTitleScale);
                panelSessionTitle.setScaleX(newTitleScale);
            }
        });
        // Set just before start, so outside code sees the open state for the whole animation.
        isAnimateOpen = true;
        anim.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                super.onAnimationEnd(animator);
                // The tiles become visible only once the growth has ended.
                panelItemSession.setVisibility(View.VISIBLE);

                if (!CommonUtils.isNullOrEmpty(unit.getTutorialVideo())) {
                    float x = (ivSessionImage.getWidth() - ivPlay.getWidth()) / 2 + ivSessionImage.getX();
                    float y = (ivSessionImage.getHeight() * ivSessionImage.getScaleY() - ivPlay.getHeight()) / 2f + ivSessionImage.getY();

                    ivPlay.setX(x);
                    ivPlay.setY(y);
                    ivPlay.setVisibility(View.VISIBLE);
                }
            }
        });
        anim.start();

        // Closing fades the close button in 100 ms, the tiles in 200 ms and the dimmed layer in
        // 600 ms. Each fade hides its own view when done, and the last also hides the panel,
        // image, title and background. The growth animator is then cancelled and ended.
        ivSessionClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                isAnimateOpen = false;

                ivPlay.setVisibility(View.GONE);

                com.nineoldandroids.animation.ObjectAnimator vSessionClose = com.nineoldandroids.animation.ObjectAnimator.ofFloat(ivSessionClose, "alpha", new float[]{1.0f, 0.0f}).setDuration(100L);
                vSessionClose.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        super.onAnimationEnd(animation);
                        ivSessionClose.setVisibility(View.GONE);
                    }
                });
                vSessionClose.start();

                com.nineoldandroids.animation.ObjectAnimator animAlpha0 = com.nineoldandroids.animation.ObjectAnimator.ofFloat(panelItemSession, "alpha", new float[]{1.0f, 0.0f}).setDuration(200L);
                animAlpha0.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        super.onAnimationEnd(animation);
                        panelItemSession.setVisibility(View.GONE);
                    }
                });
                animAlpha0.start();

                com.nineoldandroids.animation.ObjectAnimator animAlpha = com.nineoldandroids.animation.ObjectAnimator.ofFloat(vLock, "alpha", new float[]{1.0f, 0.0f}).setDuration(600L);
                animAlpha.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        super.onAnimationEnd(animation);
                        panelSessions.setVisibility(View.INVISIBLE);
                        ivSessionImage.setVisibility(View.GONE);
                        panelSessionTitle.setVisibility(View.GONE);
                        viewBackSessions.setVisibility(View.GONE);
                        vLock.setVisibility(View.GONE);
                    }
                });
                animAlpha.start();

                anim.cancel();
                anim.end();
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////
    private List<Chapter> units = new ArrayList<Chapter>();
    /**
     * The index the gallery jumps to after a network parse. It is the first unit that is neither
     * done nor locked, or the selected position, and 0 when no unit qualifies.
     */
    private int currentUnitIndex;

    //////////////////////////////////////////////////////////////////////////

}
