/*
 * A RelativeLayout that spreads an adapter's word views over centred rows, builds a grid of equal
 * answer slots beneath them, and on a tap flies a copy of the tapped word into the free slot with
 * the lowest id. setAdapter posts the layout work once the view has a width; every slot goes into
 * pendingViews, a queue ordered by its TAG_ID tag. A word tap polls that queue, records slot id to
 * word index in answerIndexes and animates a fill view over panelMain. A tap on a placed copy
 * fades it out and puts its slot back in the queue. reset and getFillAnswersView use the queue
 * that setAdapter's posted work builds, so they need that work to have run first.
 */
package com.taldetia.college.libs.wordPlacement;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daimajia.easing.Glider;
import com.daimajia.easing.Skill;
import com.taldetia.college.R;
import com.taldetia.college.common.CommonUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class WordPlacement extends RelativeLayout {

    private Context context;
    private AnswerListener answerListener;
    private Adapter adapter;

    RelativeLayout panelMain;

    private LinearLayout wordsPanel;
    private LinearLayout answerPanel;
    private View lockPanel;

    /**
     * Free slots, ordered by TAG_ID so that poll always returns the lowest free id; it is null
     * until setAdapter's posted runnable runs.
     */
    private PriorityQueue<View> pendingViews;
    private int animationDuration = 600;
    private String direction = "ltr";
    int padding, sidePadding;
    /**
     * Position of the current target slot relative to panelMain, kept for the fill view's
     * destination.
     */
    private int lastX = 0;
    private int lastY = 0;

    /**
     * Screen coordinates of panelMain, refreshed by updateOrigin before each placement, so screen
     * locations can be turned into panel-relative offsets.
     */
    private int[] panelOrigin = new int[2];

    /**
     * Here we store the pairs of <id, index> in a map.
     * Each key shows the correct place for the specific index
     * in the answer set. When user fills a slot, we change this
     * map to keep the user answers.
     */
    Map<Integer, Integer> answerIndexes = new HashMap<>();

    private List<View> answerViews = new ArrayList<>();
    /**
     * Word copies currently laid over panelMain, one for each filled slot.
     */
    private List<View> fillViews = new ArrayList<>();
    private List<View> wordViews = new ArrayList<>();

    /**
     * Guard flags: moving blocks overlapping word taps, and returning allows one fade-out at a
     * time.
     */
    private boolean moving = false;
    private boolean returning = false;

    public interface Adapter {
        public void bindAnswerView(View answerView, int wordIndex);

        public void bindWordView(View wordView, int wordIndex);

        public int getWordCount();

        public View createWordView(ViewGroup parent, int wordIndex);

        public int getAnswerCount();

        public void setWordEnabled(View view, boolean enabled);
    }

    public interface AnswerListener {
        public void onAnswer(int[] answerIndexes);
    }

    public AnswerListener getWordPlacementAnswer() {
        return answerListener;
    }

    public void setWordPlacementAnswer(AnswerListener answerIndexListener) {
        this.answerListener = answerIndexListener;
    }

    public WordPlacement(Context context) {
        super(context);
        init(context, null);
    }

    public WordPlacement(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Rounds to the nearest pixel: with density 2.75 and 3 dp, 8.25 + 0.5 gives 8.75, which
     * truncates to 8.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    public WordPlacement(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        // padding sets the slot's inner padding and the gap above its underline; sidePadding is
        // taken off each side when computing the usable row width.
        padding = dpToPx(context, 3);
        sidePadding = dpToPx(context, 5);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WordPlacement);
            int n = a.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = a.getIndex(i);

                // attribute indexes: 0 = animation duration, 1 = direction, 2 = spacing
                if (attr == R.styleable.WordPlacement_direction) {
                    direction = a.getString(attr);
                } else if (attr == R.styleable.WordPlacement_animationDuration) {
                    animationDuration = a.getInt(attr, 600);
                } else if (attr == R.styleable.WordPlacement_spacing) {
                    // The spacing attribute replaces the 3 dp default but leaves sidePadding
                    // alone.
                    padding = a.getDimensionPixelSize(attr, padding);
                }
            }

            a.recycle();
        }

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mMainView = mInflater.inflate(R.layout.layout_ordering_words, this, true);

        panelMain = (RelativeLayout) mMainView.findViewById(R.id.panelMain);

        wordsPanel = (LinearLayout) panelMain.findViewById(R.id.panelWords);
        answerPanel = (LinearLayout) panelMain.findViewById(R.id.panelAnswer);
        lockPanel = mMainView.findViewById(R.id.panelLock);

        // With no padding, children that have no layout rules sit at panelMain's top-left, so setX
        // and translation values equal offsets from panelOrigin.
        panelMain.setPadding(0, 0, 0, 0);

        panelMain.post(new Runnable() {
            @Override
            public void run() {
                updateOrigin();
            }
        });

        // A listener makes the lock panel clickable, so taps on it are consumed and never reach
        // the views beneath.
        lockPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void setAdapter(final Adapter adapter) {
        this.adapter = adapter;

        // Deferred until after layout, because row wrapping and slot sizes depend on the real
        // width and on panelMain's screen position.
        this.post(new Runnable() {
            @Override
            public void run() {
                updateOrigin();
                // Passing 0 for both specs measures without constraints; each word view below is
                // measured the same way to get its natural size.
                WordPlacement.this.measure(0, 0);

                int wordCount = adapter.getWordCount();
                int panelWidth = WordPlacement.this.getWidth() - 2 * sidePadding;
                /**
                 * Skip until the layout has been measured
                 */
                if (WordPlacement.this.getWidth() == 0)
                    return;

                if (wordCount > 0) {
                    View view;
                    LinearLayout linearLayout = getLinearLayout();
                    int remainWidth = 0;

                    int maxHeight = 0;
                    int maxWidth = 0;

                    // Words wrap greedily on their summed measured widths. With panelWidth 500 and
                    // widths 200, 200, 150, the running sums are 200 and 400, which fit, while 550
                    // closes the row and opens a new one at 150.
                    for (int i = 0; i < wordCount; i++) {

                        view = adapter.createWordView(linearLayout, i);
                        view.measure(0, 0);
                        remainWidth += view.getMeasuredWidth();
                        wordViews.add(view);
                        // TAG_IS_HIDE 0 marks the word as available; the click listener ignores
                        // words tagged 1.
                        view.setTag(R.id.TAG_IS_HIDE, 0);
                        setWordClickListener(view, i);

                        if (maxHeight < view.getMeasuredHeight())
                            maxHeight = view.getMeasuredHeight();
                        if (maxWidth < view.getMeasuredWidth())
                            maxWidth = view.getMeasuredWidth();

                        if (remainWidth < panelWidth) {
                            linearLayout.addView(view);
                        } else {
                            wordsPanel.addView(linearLayout);
                            linearLayout = getLinearLayout();
                            remainWidth = view.getMeasuredWidth();
                            linearLayout.addView(view);
                        }
                    }
                    // Adds the last row, which the loop itself never adds to wordsPanel.
                    wordsPanel.addView(linearLayout);

                    int answerCount = adapter.getAnswerCount();

                    // Sorts slots by their TAG_ID Integer, which is the placement order, not the
                    // creation order.
                    pendingViews = new PriorityQueue<>(answerCount, new Comparator() {
                        @Override
                        public int compare(final Object first, final Object second) {
                            return compareViews((View) first, (View) second);
                        }

                        public int compareViews(final View view1, final View view2) {
                            return ((Integer) view1.getTag(R.id.TAG_ID)).compareTo((Integer) view2.getTag(R.id.TAG_ID));
                        }
                    });

                    linearLayout = getAnswerLayout();
                    // Every slot is as large as the widest and tallest word plus padding on both
                    // sides, so any word fits any slot.
                    int slotSize = maxWidth + 2 * padding;

                    int maxSlotCount = panelWidth / slotSize;
                    remainWidth = 0;

                    for (int i = 0; i < answerCount; i++) {
                        int index = i;

                        remainWidth += slotSize;
                        // In rtl mode the ids within each full row run in reverse. With 4 slots
                        // per row and 6 answers, the first row gets ids 3, 2, 1, 0 and the last,
                        // partial row gets 7 and 6, shifted down by 4 minus 2 to give 5 and 4. The
                        // lowest id therefore sits at the right of each row.
                        if (WordPlacement.this.direction.equals("rtl")) {
                            index = ((i / maxSlotCount) + 1) * maxSlotCount - (i % maxSlotCount) - 1;

                            int remain = answerCount % maxSlotCount;
                            if (remain != 0 && (answerCount / maxSlotCount) == (i / maxSlotCount)) {
                                index -= (maxSlotCount - remain);
                            }
                        }

                        // Lets a row fill panelWidth exactly, matching maxSlotCount. With slotSize 116 and
                        // panelWidth 500, the running widths are 116, 232, 348 and 464, which fit,
                        // and the fifth slot (580) starts a new row.
                        if (remainWidth <= panelWidth)
                            addSlot(maxHeight, maxWidth, linearLayout, index, i);
                        else {
                            linearLayout = getAnswerLayout();
                            addSlot(maxHeight, maxWidth, linearLayout, index, i);
                            remainWidth = slotSize;
                        }
                    }

                    int[] answerLoc = new int[2];
                    // Starts lastX and lastY at the first slot to be filled.
                    pendingViews.peek().getLocationOnScreen(answerLoc);
                    lastX = answerLoc[0] - panelOrigin[0];
                    lastY = answerLoc[1] - panelOrigin[1];
                }
            }
        });
    }

    /**
     * Creates one row of slots and attaches it to answerPanel right away, aligned left for ltr and
     * right for every other direction value.
     */
    private LinearLayout getAnswerLayout() {
        LinearLayout linearLayout = new LinearLayout(context);

        if (direction.equals("ltr")) {
            linearLayout.setGravity(Gravity.LEFT);
        } else {
            linearLayout.setGravity(Gravity.RIGHT);
        }
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        answerPanel.addView(linearLayout);

        return linearLayout;
    }

    /**
     * Creates a full-width, centred word row; the caller adds it to wordsPanel only once it is
     * full.
     */
    private LinearLayout getLinearLayout() {
        LinearLayout linearLayout = new LinearLayout(context);

        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayout;
    }

    /**
     * Builds one slot: an empty placeholder sized to the largest word above a 1 dp dark grey
     * underline. id is the placement order used by the queue and by the answer array; index is the
     * order of creation.
     */
    private View addSlot(int maxHeight, int maxWidth, LinearLayout linearLayout, int id, int index) {
        LinearLayout slotContainer = new LinearLayout(context);
        slotContainer.setOrientation(LinearLayout.VERTICAL);
        slotContainer.setPadding(padding, padding, padding, padding);

        View vHolder = new View(context);
        vHolder.setLayoutParams(new RelativeLayout.LayoutParams(maxWidth, maxHeight));
        slotContainer.addView(vHolder);

        View line = new View(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(maxWidth, dpToPx(context, 1));
        layoutParams.setMargins(0, padding, 0, 0);
        line.setLayoutParams(layoutParams);
        line.setBackgroundColor(Color.DKGRAY);
        // setLineColor finds the underline by this tag.
        line.setTag("Line");

        slotContainer.addView(line);
        linearLayout.addView(slotContainer);

        slotContainer.setPivotX(maxWidth / 2);
        slotContainer.setTag(R.id.TAG_ID, id);
        slotContainer.setTag(R.id.TAG_INDEX, index);

        // Each slot enters both the free queue and answerViews, the permanent list that reset and
        // getFillAnswersView use to refill the queue.
        pendingViews.add(slotContainer);
        answerViews.add(slotContainer);
        return slotContainer;
    }

    /**
     * Walks every answer row and recolours the underline in each slot; children of answerPanel
     * that aren't LinearLayouts are skipped.
     */
    public void setLineColor(int lineColor) {
        int childCount = answerPanel.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View answerWrapper = answerPanel.getChildAt(i);
            if (answerWrapper instanceof LinearLayout) {
                LinearLayout answerLayout = (LinearLayout) answerWrapper;
                for (int j = 0; j < answerLayout.getChildCount(); j++) {
                    View answerSlot = answerLayout.getChildAt(j);
                    View line = answerSlot.findViewWithTag("Line");
                    if (line != null)
                        line.setBackgroundColor(lineColor);
                }
            }
        }
    }

    /**
     * Only affects copies placed in slots, not the original word views.
     */
    public void setFillEnabled(boolean enabled) {
        if (adapter != null) {
            for (final View fillView : fillViews) {
                adapter.setWordEnabled(fillView, enabled);
            }
        }
    }

    /**
     * Removes any placed copies, frees all slots, then fills every slot with a new adapter view
     * and returns those views. answerIndexes and the word views are left as they are.
     */
    public List<View> getFillAnswersView() {
        if (fillViews != null) {
            for (final View fillView : fillViews) {
                panelMain.removeView(fillView);
            }
        }

        pendingViews.clear();

        for (final View view : answerViews) {
            pendingViews.add(view);
        }

        fillViews = new ArrayList<>();

        if (pendingViews != null && pendingViews.isEmpty())
            return fillViews;

        fillAnswers();
        return fillViews;
    }

    /**
     * Drains the queue and places, with no animation, a view made for word index 0 in each slot,
     * centred vertically and as wide as the slot. Nothing goes into answerIndexes.
     */
    public void fillAnswers() {
        if (adapter == null || pendingViews == null)
            return;

        updateOrigin();

        while (!pendingViews.isEmpty()) {
            final View pendingView = pendingViews.poll();
            int[] pViewLocation = getScreenLocation(pendingView);

            final View fillView = adapter.createWordView(panelMain, 0);

            fillView.measure(0, 0);

            fillView.setPivotX(fillView.getMeasuredWidth() / 2);
            fillView.setTag(R.id.TAG_ID, pendingView.getTag(R.id.TAG_ID));
            fillView.setLayoutParams(new ViewGroup.LayoutParams(pendingView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            panelMain.addView(fillView);
            fillViews.add(fillView);

            lastX = pViewLocation[0] - panelOrigin[0];
            lastY = pViewLocation[1] - panelOrigin[1] + (pendingView.getMeasuredHeight() - fillView.getMeasuredHeight()) / 2;

            fillView.setX(lastX);
            fillView.setY(lastY);
        }
    }

    private void setWordClickListener(final View wordView, final int index) {

        wordView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 1 means this word already sits in a slot, so a second tap does nothing.
                if (Integer.parseInt(wordView.getTag(R.id.TAG_IS_HIDE).toString()) == 1) {
                    return;
                }
                if (moving)
                    return;

                moving = true;
                int size = wordView.getWidth();

                // When every slot is full the tap is ignored and the flag is cleared again.
                if (pendingViews.isEmpty()) {
                    moving = false;
                    return;
                }

                updateOrigin();
                // Takes the lowest-id free slot; getScreenLocation makes it visible before reading
                // its position.
                final View pendingView = pendingViews.poll();

                int[] pViewLocation = getScreenLocation(pendingView);

                moving = false;

                final View fillView;
                int[] cur = new int[2];

                wordView.getLocationOnScreen(cur);

                // position relative to the main panel
                cur[0] = cur[0] - panelOrigin[0];
                cur[1] = cur[1] - panelOrigin[1];

                if (adapter != null) {

                    // The copy starts over the tapped word, is made 5 dp wider than it, and
                    // carries the slot id, so the same slot can go back to the queue later.
                    fillView = addFillView(cur, index, size);

                    fillView.setPivotX(fillView.getMeasuredWidth() / 2);
                    fillView.setTag(R.id.TAG_ID, pendingView.getTag(R.id.TAG_ID));

                    // The adapter restyles the original word to show that it has been used.
                    adapter.bindAnswerView(wordView, index);

                    wordView.setTag(R.id.TAG_IS_HIDE, 1);

                    // Records which word is in this slot; the entry stays until the slot is filled
                    // again.
                    answerIndexes.put((Integer) pendingView.getTag(R.id.TAG_ID), index);

                    // Centres the word in the slot: a slot measured at 120 px and a word of 80 px
                    // give an offset of 20 px to the right of the slot's left edge.
                    lastX = pViewLocation[0] - panelOrigin[0] + (pendingView.getMeasuredWidth() - wordView.getMeasuredWidth()) / 2;
                    lastY = pViewLocation[1] - panelOrigin[1] + (pendingView.getMeasuredHeight() - wordView.getMeasuredHeight()) / 2;

                    setFadeOutListener(fillView, wordView, pendingView, index);

                    // X and Y run as two separate sets with the same duration and easing, so the
                    // copy moves along one path.
                    playAnimation(Glider.glide(Skill.CircEaseInOut, animationDuration, ObjectAnimator.ofFloat(fillView, "translationX", new float[]{cur[0], lastX})));
                    playAnimation(Glider.glide(Skill.CircEaseInOut, animationDuration, ObjectAnimator.ofFloat(fillView, "translationY", new float[]{cur[1], lastY})));

                    lastX += size;

                    if (pendingViews.isEmpty()) {
                        if (answerListener != null) {

                            // Waits one animation duration so that the last word's flight has run
                            // its full length before the answer is reported.
                            WordPlacement.this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int[] indexes = new int[answerIndexes.size()];
                                    for (Map.Entry<Integer, Integer> entry : answerIndexes.entrySet()) {
                                        // Array position is the slot id and the value is the word
                                        // index: slot 0 holding word 2 and slot 1 holding word 0
                                        // gives [2, 0].
                                        indexes[entry.getKey()] = entry.getValue();
                                    }
                                    answerListener.onAnswer(indexes);
                                }
                            }, animationDuration);
                        }
                    }
                }
            }
        });
    }

    private void updateOrigin() {
        panelMain.getLocationOnScreen(panelOrigin);
    }

    /**
     * Forces the view visible before reading its on-screen position.
     */
    private int[] getScreenLocation(View view) {
        int[] pViewLocation = new int[2];
        view.setVisibility(View.VISIBLE);
        view.getLocationOnScreen(pViewLocation);
        return pViewLocation;
    }

    /**
     * A tap on a placed copy fades it out over 400 ms and then undoes the placement.
     */
    private void setFadeOutListener(final View fillView, final View wordView, final View pendingView, final int index) {
        fillView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (returning) return;
                returning = true;

                ObjectAnimator animator = ObjectAnimator.ofFloat(fillView, "alpha", new float[]{1f, 0f});
                animator = animator.setDuration(400L);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Once the fade ends, the copy is removed, the original word is rebound
                        // and usable again, and its slot goes back to the queue, so the next word
                        // tap fills the lowest free id.
                        panelMain.removeView(fillView);
                        fillViews.remove(fillView);
                        adapter.bindWordView(wordView, index);
                        wordView.setTag(R.id.TAG_IS_HIDE, 0);
                        returning = false;

                        pendingViews.add(pendingView);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.start();
            }
        });
    }

    /**
     * Wraps one animator in a set with animationDuration; when it ends, word taps are unblocked.
     */
    private void playAnimation(ValueAnimator set) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(new Animator[]{set});
        animatorSet.setDuration(animationDuration);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                moving = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    /**
     * Creates the flying copy of word index at the word's panel-relative position.
     */
    private View addFillView(int[] cur, int index, int size) {
        View fillView = adapter.createWordView(panelMain, index);
        // A plain tag with the word index, separate from the keyed TAG_ID tag.
        fillView.setTag(index);
        fillView.setLayoutParams(new ViewGroup.LayoutParams(size + CommonUtils.dpToPx(context, 5), ViewGroup.LayoutParams.WRAP_CONTENT));
        panelMain.addView(fillView);
        fillViews.add(fillView);

        fillView.setX(cur[0]);
        fillView.setY(cur[1]);
        return fillView;
    }

    /**
     * Returns the control to its starting state: every slot free, all placed copies removed, each
     * word shown and rebound in order, and underlines set back to dark grey. answerIndexes is not
     * cleared.
     */
    public void reset() {
        pendingViews.clear();

        for (final View view : answerViews) {
            pendingViews.add(view);
        }

        for (final View view : fillViews) {
            panelMain.removeView(view);
        }

        int index = 0;

        // Rebinds words by list order, which matches the adapter indexes they were created with.
        for (final View view : wordViews) {
            view.setVisibility(View.VISIBLE);
            view.setTag(R.id.TAG_IS_HIDE, 0);
            if (adapter != null) {
                adapter.bindWordView(view, index++);
            }
        }

        fillViews = new ArrayList<>();
        setLineColor(Color.DKGRAY);
    }
}
