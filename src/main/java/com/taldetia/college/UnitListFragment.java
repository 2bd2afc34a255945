/*
 * Shows the units of the stored level as a swipeable gallery of cards, with a header for the
 * user's name, credit and avatar. getDataFromServer draws the per-level cached list at once when
 * there is one, then always posts a request. initUnitListJson parses each payload into the shared
 * units list, sorts it, picks the first open unit and refreshes the gallery and the progress ring.
 * The gallery adapter reads units on every bind. Tapping a card opens its session list, and an OK
 * result from that screen or from the profile screen forces a reload and may advance the gallery
 * or offer the next level.
 */
package com.taldetia.college;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.nineoldandroids.animation.ObjectAnimator;
import com.taldetia.college.Data.Unit;
import com.taldetia.college.Data.UserInfo;
import com.taldetia.college.common.HttpResponse;
import com.taldetia.college.common.Keys;
import com.taldetia.college.common.PostRequest;
import com.taldetia.college.common.ProjectInfo;
import com.taldetia.college.common.ServerKeys;
import com.taldetia.college.common.SharedPreferencesHelper;
import com.taldetia.college.common.UnitCache;
import com.taldetia.college.common.Utils;
import com.taldetia.galleryview.GalleryView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.wefor.circularanim.CircularAnim;

/**
 * Must be attached to a MainActivity, because onAttach casts the host context to that type.
 */
public class UnitListFragment extends Fragment
{
	/**
	 * Request codes that onActivityResult checks to choose between reloading after a profile edit
	 * and reloading after finishing a unit's sessions.
	 */
	public static final int REQUEST_CODE_PROFILE      = 101;
	public static final int REQUEST_CODE_SESSION_LIST = 212;

	private boolean    unitTutorial;
	private View       view;
	/**
	 * Set in onAttach by a cast, so attaching to any other activity throws ClassCastException
	 * there.
	 */
	private MainActivity mContext;

	/**
	 * Index of the first unit that is neither done nor locked, set in initUnitListJson. If every
	 * unit is done or locked it keeps its previous value, which starts at 0.
	 */
	private int savePosition;
	/**
	 * Replaced with a new list on every parse rather than cleared. The adapters read the field
	 * itself, so they see the newest list once notified.
	 */
	private List<Unit> units = new ArrayList<>();

	private GalleryView        galleryView;
	private TextView tvName;

	/**
	 * Rebuilt on every parse from the payload's support object and passed to the session list as
	 * JSON.
	 */
	private UserInfo teacherProfile;

	/**
	 * View holder for one unit card; the marker is tinted once here with MULTIPLY, so only its
	 * icon changes per bind.
	 */
	class Holder extends RecyclerView.ViewHolder
	{
		TextView tvPassUnit;
		TextView tvTitle;
		TextView tvSubTitle;
		LinearLayout panelContent;
		ImageView ivMarker;
		ImageView ivUnit;
		AppCompatImageView ivLock;
		View             panelMain;
		View             loadingProgress;

		public Holder(View itemView)
		{
			super(itemView);
			tvPassUnit = (TextView) itemView.findViewById(R.id.tvPassSession);
			tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
			tvSubTitle = (TextView) itemView.findViewById(R.id.tvSubTitle);
			panelContent = (LinearLayout) itemView.findViewById(R.id.panelContent);
			ivMarker = (ImageView) itemView.findViewById(R.id.ivMarker);
			ivUnit = (ImageView) itemView.findViewById(R.id.ivUnit);
			ivLock = (AppCompatImageView) itemView.findViewById(R.id.ivLock);
			panelMain = itemView.findViewById(R.id.panelMain);
			loadingProgress = itemView.findViewById(R.id.progressLoading);
			ivMarker.setColorFilter(ContextCompat.getColor(mContext, R.color.falseAnswerPictureMultiple), PorterDuff.Mode.MULTIPLY);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast happens here, before onCreateView, so every later use of mContext already has
		// the activity.
		mContext = (MainActivity) context;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// After a finished session list, the data is always reloaded with forceGetData true, so
		// the server response may move the gallery to the first open unit.
		if (requestCode == REQUEST_CODE_SESSION_LIST && resultCode == Activity.RESULT_OK)
		{
			getDataFromServer(true);
			// An Authorization extra means the login state changed, so the activity's auth data
			// and this header are refreshed instead of advancing the gallery.
			if (data != null && data.hasExtra(Keys.Authorization.name()))
			{
				mContext.refreshAuthenticationData();
				initData();
			}
			else
			{
				// Posted so the move runs after the current callback returns. With 5 units and
				// current index 2 it goes to 3; at index 4, 5 > 5 fails and the end-level dialog
				// shows instead.
				new Handler().post(new Runnable()
				{
					@Override
					public void run()
					{
						if (units.size() > galleryView.getCurrentIndex() + 1)
						{
							galleryView.smoothToPosition(galleryView.getCurrentIndex() + 1);
						}
						else
						{
							showEndLevelDialog();
						}
					}
				});
			}
		}
		else if (requestCode == REQUEST_CODE_PROFILE && resultCode == Activity.RESULT_OK)
		{
			// A profile change may alter name, avatar or credit, so the header and the drawer
			// title are redrawn besides the reload.
			getDataFromServer(true);
			initData();
			mContext.initDrawerTitle();
		}
	}

	private void showEndLevelDialog()
	{
		// Accepting opens LevelActivity with the back and animation flags and finishes the host
		// activity, so this fragment goes with it.
		new MaterialDialog.Builder(mContext)
				.content(R.string.str_msg_goto_next_level)
				.positiveText(R.string.commons_accept)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						Intent intent = new Intent(mContext, LevelActivity.class);
						intent.putExtra(Keys.needBack.name(), true);
						intent.putExtra(Keys.showAnim.name(), true);
						startActivity(intent);
						mContext.finish();
					}
				})
				.show();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (galleryView != null)
		{
			// Saved only while the gallery exists, since this can run before onCreateView has
			// bound it.
			outState.putInt("Position", galleryView.getCurrentIndex());
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Indexed by stored level minus one, so level 1 picks the very easy icon and level 4 the hard
	 * one.
	 */
	private int lvlIcons[] =
			{
					R.drawable.ic_level_very_easy_wrapped,
					R.drawable.ic_level_easy_wrapped,
					R.drawable.ic_level_medium_wrapped,
					R.drawable.ic_level_hard_wrapped
			};


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Lets the compat library load vector drawables from resources, so it must be enabled
		// before the layout is inflated.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		view = inflater.inflate(R.layout.fragment_unit_list, container, false);

		// init must run first because the later steps use the views it binds. The adapter is set
		// before getDataFromServer, so a cached list parsed right away can notify it.
		init();
		initData();
		initGalleryView(inflater, view);

		getDataFromServer(false);
		initView();
		initEvent();
		return view;
	}

	/**
	 * Redraws the header from BaseActivity.userInfo and is called again after login or profile
	 * changes.
	 */
	public void initData()
	{
		// The color is reset first because the low-credit branch turns it red and a later call
		// must restore the default.
		tvName.setTextColor(ContextCompat.getColor(mContext, R.color.defaultText));
		if (!BaseActivity.userInfo.isConfirmed())
		{
			tvName.setText(getString(R.string.str_login_register));
			ivAvatar.setImageResource(R.mipmap.img_default_avatar);
		}
		else
		{
			// A credit below 8 is shown as a warning. For example, credit 5 with language "fa" is
			// first passed through Utils.formatNumber, then put into the credit format string.
			if (BaseActivity.userInfo.getCredit() < 8)
			{
				String s = getString(R.string.str_your_credit);
				String credit = "" + BaseActivity.userInfo.getCredit();
				if(BaseActivity.selectedLanguage.equals("fa"))
					credit = Utils.formatNumber(credit);
				s = String.format(s, credit);
				tvName.setText(s);
				tvName.setTextColor(ContextCompat.getColor(mContext, R.color.falseAnswerPictureMultiple));
			}
			else
			{
				tvName.setText(getString(R.string.str_welcome_message));
			}
			if (!Utils.isEmpty(BaseActivity.userInfo.getProfilePicture()))
			{
				Picasso.with(mContext)
						.load(BaseActivity.userInfo.getProfilePicture())
						.placeholder(R.mipmap.img_default_avatar)
						.into(ivAvatar);
			}
			else
			{
				ivAvatar.setImageResource(R.mipmap.img_default_avatar);
			}
		}
	}

	private void initEvent()
	{
		// Avatar and name act alike: confirmed users get the profile screen, the rest get
		// authentication.
		ivAvatar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (BaseActivity.userInfo.isConfirmed())
				{
					startActivityForResult(new Intent(mContext, ProfileActivity.class), REQUEST_CODE_PROFILE);
				}
				else
				{
					// Started from the activity with code 1501, so that result goes to the
					// activity, not to this fragment's onActivityResult.
					mContext.startActivityForResult(new Intent(mContext, AuthenticationActivity.class), 1501);
				}
			}
		});
		tvName.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (BaseActivity.userInfo.isConfirmed())
				{
					startActivityForResult(new Intent(mContext, ProfileActivity.class), REQUEST_CODE_PROFILE);
				}
				else
				{
					mContext.startActivityForResult(new Intent(mContext, AuthenticationActivity.class), 1501);
				}
			}
		});

	}

	private CircularProgressBar progressLevel;
	private AppCompatButton     btnChangeLevel;
	private ImageView           ivAvatar;

	private void init()
	{
		galleryView = (GalleryView) view.findViewById(R.id.galleryView);
		progressLevel = (CircularProgressBar) view.findViewById(R.id.progressLevel);
		btnChangeLevel = (AppCompatButton) view.findViewById(R.id.btnChangeLevel);
		tvName = (TextView) view.findViewById(R.id.tvName);
		ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
		tvName.setTypeface(BaseActivity.DEFAULT_FONT);
	}


	private void initView()
	{
		// -1 means no level is stored and the button keeps its layout icon. Level n selects
		// lvlIcons[n - 1].
		int level = SharedPreferencesHelper.getInt(mContext, "level", -1);
		if (level != -1)
		{
			btnChangeLevel.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, lvlIcons[level - 1]), null, null, null);
		}
		btnChangeLevel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The level picker replaces this screen, so the host activity is finished after it
				// starts.
				Intent intent = new Intent(mContext, LevelActivity.class);
				intent.putExtra(Keys.needBack.name(), true);
				startActivity(intent);
				mContext.finish();
			}
		});
	}

	/**
	 * Cache first, then network. With forceGetData false and a cache for the level, the cached
	 * list is drawn at once and the response is applied later without moving the gallery.
	 */
	public void getDataFromServer(final boolean forceGetData)
	{
		final int level = SharedPreferencesHelper.getInt(mContext, "level");
		final JSONObject unitListObject = UnitCache.getUnitsList(mContext, level);
		boolean canSmooth = true;
		// Drawing from the cache clears canSmooth, so the later response does not jump the gallery
		// away from where the user may already have swiped.
		if (unitListObject != null && !forceGetData)
		{
			initUnitListJson(unitListObject, canSmooth);
			canSmooth = false;
		}

		// The level is appended as a query parameter, and the language is then put into the URL
		// template by String.format.
		String url = ProjectInfo.Urls.unitList + "&level=" + level;
		url = String.format(url, BaseActivity.selectedLanguage);
		final boolean finalCanSmooth = canSmooth;
		PostRequest.RequestResponse response = new PostRequest.RequestResponse()
		{
			@Override
			public void onReady(HttpResponse response)
			{
				// Only a 200 response with a body is parsed. An empty or missing units array shows
				// an error title whose retry repeats the call with the same flag, and only a
				// non-empty one is cached for this level.
				if (response.getStatus() == 200 && response.getResult() != null)
				{
					try
					{
						JSONObject object = new JSONObject(response.getResult());
						JSONArray array = initUnitListJson(object, finalCanSmooth);
						if (array == null || array.length() == 0)
						{
							mContext.showLoadingTitle(getString(R.string.str_error_no_data), new View.OnClickListener()
							{
								@Override
								public void onClick(View view)
								{
									getDataFromServer(forceGetData);
								}
							});
						}
						else
						{
							UnitCache.saveUnitListCache(mContext, level, object);
						}
					}
					catch (JSONException e)
					{
						// A malformed body is only logged. The tutorial step below still runs for
						// every 200 response.
						e.printStackTrace();
					}
					showTutorialLevel();
				}
				else if (unitListObject != null && !forceGetData)
				{
					mContext.panelLoadingView.setVisibility(View.GONE);
				}
			}
		};
		ContentValues values = new ContentValues();
		// The user's key is sent as the Authorization value with the POST.
		values.put(Keys.Authorization.name(), MainActivity.userInfo.getKey());

		PostRequest.sendRequest(mContext, url, values, response, mContext.panelLoadingView);
	}

	/**
	 * Shared by the cache path and the network path: it rebuilds units and teacherProfile from the
	 * payload and returns the raw units array for the caller's empty check.
	 */
	@NonNull
	private JSONArray initUnitListJson(JSONObject object, boolean canSmooth)
	{
		teacherProfile = new UserInfo();
		teacherProfile.setFromJson(object.optJSONObject(ServerKeys.support.name()));

		JSONArray array = object.optJSONArray(ServerKeys.units.name());
		units = new ArrayList<>();
		// a response without a units array leaves the list empty
		for (int i = 0; array != null && i < array.length(); i++)
		{
			Unit unit = new Unit().setByJson(array.optJSONObject(i));
			units.add(unit);
		}
		// Sorts ascending by getOrder. Ties return 0, and Collections.sort is stable, so units
		// with equal order keep the payload's sequence.
		Collections.sort(units, new Comparator<Unit>()
		{
			@Override
			public int compare(Unit o1, Unit o2)
			{
				int i = 0;
				if (o1.getOrder() != o2.getOrder())
				{
					if (o1.getOrder() > o2.getOrder())
					{
						i = 1;
					}
					else if (o1.getOrder() < o2.getOrder())
					{
						i = -1;
					}
				}
				return i;
			}
		});
		// Only when canSmooth is set is savePosition recomputed. Example: done, done, open, locked
		// gives savePosition 2.
		if (canSmooth)
		{
			for (int i = 0; i < units.size(); i++)
			{
				Unit unit = units.get(i);
				if (!unit.isDone() && !unit.isLocked())
				{
					savePosition = i;
					break;
				}
			}
		}

		// An empty list leaves the gallery and progress untouched, which also keeps
		// refreshLevelProgress from dividing by zero.
		if (galleryView != null && !units.isEmpty())
		{
			galleryView.notifyDataSetChanged();
			final boolean finalCanSmooth = canSmooth;
			// Delayed 100 ms so the gallery can lay out the new data before the index is set.
			galleryView.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (finalCanSmooth)
						galleryView.setCurrentIndex(savePosition);
				}
			}, 100);
			refreshLevelProgress();
		}
		return array;
	}

	/**
	 * Percentage of done units, rounded down by integer division: 3 done of 8 gives 300 / 8 = 37.
	 */
	private void refreshLevelProgress()
	{
		int progress = 0;
		for (int i = 0; i < units.size(); i++)
		{
			if (units.get(i).isDone())
				progress++;
		}
		progress = (progress * 100) / units.size();
		progressLevel.setProgress(progress);
	}


	private void initGalleryView(final LayoutInflater inflater, final View view)
	{
		galleryView.setAdapter(getGalleryAdapter());
		galleryView.setOnCenterViewClickListener(new GalleryView.OnCenterViewClickListener()
		{
			@Override
			public void onClick(View v, int i)
			{
				// Unlocked units play a circular reveal in the unit's color and then open the
				// session list with the unit's id, name, title and, when present, the support
				// profile.
				final Unit unit = units.get(i);
				if (!unit.isLocked())
				{
					CircularAnim.fullActivity(mContext, v)
							.color(Color.parseColor(unit.getColor()))
							.go(new CircularAnim.OnAnimationEndListener()
							{
								@Override
								public void onAnimationEnd()
								{
									Intent intent = new Intent(mContext, SessionListActivity.class);
									intent.putExtra(ServerKeys.id.name(), unit.getId());
									intent.putExtra(ServerKeys.unit_name.name(), unit.getName());
									intent.putExtra(ServerKeys.unit_title.name(), unit.getTitle());
									if (teacherProfile != null)
									{
										intent.putExtra(ServerKeys.support.name(), teacherProfile.getStringJson());
									}
									startActivityForResult(intent, REQUEST_CODE_SESSION_LIST);
								}
							});
					// Stores a 1-based unit number, written as soon as the reveal starts rather
					// than after the activity opens.
					SharedPreferencesHelper.putInt(mContext, "currentUnit", i + 1);
				}
				else
				{
					int color = Color.parseColor(unit.getColor());
					// A locked unit sends users who are unconfirmed or not premium to
					// authentication. Confirmed premium users see the lock tutorial instead.
					if (!MainActivity.userInfo.isConfirmed() || !MainActivity.userInfo.isPremium())
					{
						mContext.startActivityForResult(new Intent(mContext, AuthenticationActivity.class), 1501);
					}
					else
					{
						showTutorial(v.findViewById(R.id.ivLock), color);
					}
				}
			}
		});

		// Each selection recolors the toolbar and saves the color under ColorTheme, which
		// showTutorialLevel later reads for its tutorial circles.
		galleryView.setSelectedItemChangedListener(new GalleryView.OnSelectedItemChangedListener()
		{
			@Override
			public void onSelectedChange(View item, int position)
			{
				if (units != null && !units.isEmpty() && units.size() >= position)
				{
					Unit unit = units.get(position);
					int color = Color.parseColor(unit.getColor());
					mContext.changeToolBarColorByRipple(color);
					Utils.setKeyInSharedPreferences(mContext, Keys.ColorTheme.name(), color);
				}
			}
		});
	}

	@NonNull
	private RecyclerView.Adapter getGalleryAdapter()
	{
		return new RecyclerView.Adapter()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				View view = mContext.getLayoutInflater().inflate(R.layout.fragment_unit, parent, false);
				return new Holder(view);
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
				Holder myHolder = (Holder) holder;

				// Binds one card from units at the same index the gallery reports. Because holders
				// are reused, each field is set on every bind.
				Unit unit = units.get(position);
				myHolder.tvPassUnit.setText(unit.getPassSession());
				myHolder.tvTitle.setText(unit.getTitle());
				myHolder.tvSubTitle.setText(unit.getName());

				// For "fa" both lines use the default font and pass through Utils.formatNumber;
				// other languages use the Georgia faces.
				if(BaseActivity.selectedLanguage.equals("fa"))
				{
					myHolder.tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
					myHolder.tvSubTitle.setTypeface(BaseActivity.DEFAULT_FONT);
					myHolder.tvTitle.setText(Utils.formatNumber(unit.getTitle()));
					myHolder.tvSubTitle.setText(Utils.formatNumber(unit.getName()));
				}
				else
				{
					myHolder.tvTitle.setTypeface(BaseActivity.Georgia_Bold_Italic);
					myHolder.tvSubTitle.setTypeface(BaseActivity.Georgia_Italic);
				}

				Drawable imgBook = myHolder.panelContent.getBackground();
				int color = Color.parseColor(unit.getColor());
				// The card background is tinted with MULTIPLY in the unit's color.
				imgBook.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

				// Loading Image With Picasso
				myHolder.loadingProgress.setVisibility(View.VISIBLE);
				// The spinner shown above stays until Picasso calls back; both success and error
				// hide it.
				Picasso.with(mContext)
						.load(unit.getImage())
						.into(myHolder.ivUnit, getCallbackPicaso(myHolder));
				// One view shows either the lock or the done icon. Locked cards show the lock,
				// open unfinished cards show only the marker, and done cards hide the marker and
				// get the done icon below.
				if (unit.isLocked())
				{
					myHolder.ivMarker.setVisibility(View.INVISIBLE);
					myHolder.ivLock.setImageResource(R.drawable.ic_lock);
					myHolder.ivLock.setVisibility(View.VISIBLE);
				}
				else if (!unit.isDone())
				{
					myHolder.ivMarker.setVisibility(View.VISIBLE);
					myHolder.ivLock.setVisibility(View.INVISIBLE);
				}
				else
				{
					myHolder.ivMarker.setVisibility(View.INVISIBLE);
				}

				if (unit.isDone())
				{
					myHolder.ivLock.setImageResource(R.drawable.ic_done1);
					myHolder.ivLock.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public int getItemCount()
			{
				// Reads the current units field, so the count follows the latest parse after
				// notifyDataSetChanged.
				return units.size();
			}
		};
	}

	@NonNull
	private Callback getCallbackPicaso(final Holder myHolder)
	{
		return new Callback()
		{
			@Override
			public void onSuccess()
			{
				myHolder.loadingProgress.setVisibility(View.GONE);
			}

			@Override
			public void onError()
			{
				myHolder.loadingProgress.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Kept in a field so the touch listener below can dismiss the tutorial it belongs to.
	 */
	private TapTargetView tapTargetView;

	private void showTutorial(View view, int color)
	{
		if (mContext != null && view != null)
		{
			tapTargetView = TapTargetView.showFor(mContext,
					TapTarget.forView(view, getString(R.string.msg_unit_list_lock_tutorial))
							.outerCircleColorInt(color)
							.drawShadow(true)
							.tintTarget(true)
							.cancelable(true)
							.outerCircleAlpha(0.9f)
							.textTypeface(BaseActivity.DEFAULT_FONT)
							.titleTextSize(14)
							.transparentTarget(true)
							.targetRadius(60));
			// Any touch dismisses it. Returning false leaves the event to the view's own handling.
			tapTargetView.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent)
				{
					if (tapTargetView != null)
					{
						tapTargetView.dismiss(true);
					}
					return false;
				}
			});
		}
	}

	/**
	 * Driven by a counter stored as intLevelTutorial. The first successful load stores 1 and shows
	 * nothing. The next call reaches 2 without storing it and shows the cafe tutorial if it was
	 * not shown yet. Dismissing that calls back here, reaches 2 again and shows the level
	 * tutorial, which stores 3. After that the count is 4 or more and nothing shows.
	 */
	private void showTutorialLevel()
	{
		if (mContext != null)
		{
			int anInt = SharedPreferencesHelper.getInt(mContext, "intLevelTutorial", 0);
			anInt++;
			// Only values below 2 are written back, so the stored count stays at 1 until the level
			// tutorial stores 3.
			if (anInt < 2)
			{
				SharedPreferencesHelper.putInt(mContext, "intLevelTutorial", anInt);
			}
			if (anInt == 2)
			{
				if (btnChangeLevel != null)
				{
					if (!SharedPreferencesHelper.getBoolean(mContext, "cafeTutorial", false))
					{
						// Delayed 300 ms so the cafe button is laid out before the target is
						// measured. The flag is set when the tutorial appears, not when it is
						// dismissed.
						mContext.cafeButton.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								int color = Utils.getIntKeyFromSharedPreferences(mContext, Keys.ColorTheme.name());
								SharedPreferencesHelper.putBoolean(mContext, "cafeTutorial", true);
								TapTargetView.showFor(mContext,
										TapTarget.forView(mContext.cafeButton, getString(R.string.str_msg_tutorial_cafe))
												.outerCircleColorInt(color)
												.drawShadow(true)
												.tintTarget(true)
												.cancelable(true)
												.outerCircleAlpha(0.9f)
												.textTypeface(BaseActivity.DEFAULT_FONT)
												.titleTextSize(14)
												.transparentTarget(true)
												.targetRadius(60),
										new TapTargetView.Listener()
										{
											@Override
											public void onTargetDismissed(TapTargetView view, boolean userInitiated)
											{
												super.onTargetDismissed(view, userInitiated);
												showTutorialLevel();
											}
										});
							}
						}, 300);
					}
					else
					{
						// Storing 3 inside the runnable marks the level tutorial as shown, so
						// later calls count 4 and skip both branches.
						btnChangeLevel.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								int color = Utils.getIntKeyFromSharedPreferences(mContext, Keys.ColorTheme.name());
								SharedPreferencesHelper.putInt(mContext, "intLevelTutorial", 3);
								TapTargetView.showFor(mContext,
										TapTarget.forView(btnChangeLevel, getString(R.string.str_msg_level_tutorial))
												.outerCircleColorInt(color)
												.drawShadow(true)
												.tintTarget(true)
												.cancelable(true)
												.outerCircleAlpha(0.9f)
												.textTypeface(BaseActivity.DEFAULT_FONT)
												.titleTextSize(14)
												.transparentTarget(true)
												.targetRadius(60));
							}
						}, 250);
					}
				}

			}
		}
	}

	/**
	 * Builds a horizontal strip of numbered dots tied to galleryView. Its item count comes from
	 * the gallery's adapter, and tapping a dot scrolls the gallery there.
	 */
	@NonNull
	private RecyclerView initRecyclerViewIndicator(final LayoutInflater inflater, View view)
	{
		RecyclerView recyclerView;
		recyclerView = (RecyclerView) view.findViewById(R.id.indicator);
		recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setAdapter(new RecyclerView.Adapter()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				View view = inflater.inflate(R.layout.lst_item_indicator, parent, false);
				return new RecyclerView.ViewHolder(view)
				{
					@Override
					public String toString()
					{
						return super.toString();
					}
				};
			}

			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
			{
				View panelIndicator = holder.itemView.findViewById(R.id.panelIndicator);
				TextView textView = (TextView) holder.itemView.findViewById(R.id.textView);
				// Labels are 1-based: position 0 shows "1".
				textView.setText("" + (position + 1));
				// The dot of the gallery's current index grows to 1.3 over 250 ms and is tinted
				// with its unit's color. Other dots reset scale and background, since holders are
				// reused.
				if (position == galleryView.getCurrentIndex())
				{
					ObjectAnimator.ofFloat(panelIndicator, "scaleX", 1, 1.3f).setDuration(250).start();
					ObjectAnimator.ofFloat(panelIndicator, "scaleY", 1, 1.3f).setDuration(250).start();

					Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.bg_selected_indicator);
					Unit unit = units.get(position);
					int color = Color.parseColor(unit.getColor());
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					panelIndicator.setBackgroundDrawable(drawable);
				}
				else
				{
					panelIndicator.setBackgroundResource(R.drawable.bg_unselected_indicator);
					panelIndicator.setScaleX(1f);
					panelIndicator.setScaleY(1f);
				}

				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						galleryView.smoothToPosition(position);
					}
				});
			}

			@Override
			public int getItemCount()
			{
				// Follows the gallery adapter's count, so both always show the same number of
				// units.
				return galleryView.getAdapter().getItemCount();
			}
		});
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		return recyclerView;
	}

}
