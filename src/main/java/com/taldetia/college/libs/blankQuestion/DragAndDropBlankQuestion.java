/*
 * Builds a column of question rows from the adapter above a wrapping pool of answer cards, then
 * moves the cards between the two by touch. setAdapter resets all state, collects each row's
 * blanks and builds the pool; the card and mark methods work on what it built. The placed map is
 * the one record of which card fills which blank, and place and release keep it in step with the
 * views, hiding a blank while a card stands in it. markAnswer only records a verdict; applyMarks
 * and revealAnswers show verdicts and lock dragging, and clearMarks unlocks.
 */
package com.taldetia.college.libs.blankQuestion;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.taldetia.college.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Question rows (BlankTextView) above a pool of answer cards. A card dragged onto a blank of a row
 * takes that blank's place in the row; tapped there, or dragged off, it goes back to the pool.
 * Blanks are addressed by (row, target), answers by their adapter index.
 */
public class DragAndDropBlankQuestion extends RelativeLayout {

    /**
     * Callbacks name the blank as (row, target) and the card by the index fillAnswers stored in
     * its TAG_INDEX tag.
     */
    public interface DropListener {
        void onAnswerDropped(int answerIndex, int row, int target);

        /**
         * Also fires when another card dropped on the same blank displaces this one, and for each
         * adapter card clearAnswers sends back.
         */
        void onAnswerRemoved(int answerIndex, int row, int target);

        /**
         * Called on every ACTION_DOWN of an unlocked card, taps included, before it is known
         * whether the card will move.
         */
        void onDragStarted(int answerIndex);
    }

    /**
     * Counts are read only when views are built, in setAdapter and in the pool rebuild of
     * clearAnswers.
     */
    public interface BlankQuestionAdapter {
        int getQuestionCount();

        int getAnswerCount();

        /**
         * The returned view's getTargets list, in its layout order, defines this row's blanks.
         */
        BlankTextView createQuestionView(ViewGroup parent, int row);

        /**
         * revealAnswers also calls this with index 0 to make a fill-in card, which gets no
         * TAG_INDEX.
         */
        View createAnswerView(ViewGroup parent, int answerIndex);

        /**
         * view is the placed card, or the bare blank TextView when nothing fills that blank.
         */
        void markAnswerView(View view, int row, int target, boolean correct);

        void showCorrectAnswer(View answerView, int row, int target);
    }

    private BlankQuestionAdapter adapter;
    private DropListener dropListener;
    private LinearLayout questionsPanel;
    private FlexboxLayout answersPanel;
    /**
     * Per row, the very list the BlankTextView returned from getTargets, so a rebuild of that view
     * changes it here too.
     */
    private final List<List<View>> targets = new ArrayList<>();
    /** "row-target" to the card placed there. */
    private final Map<String, View> placed = new HashMap<>();
    private final Map<String, Boolean> marks = new HashMap<>();
    /**
     * Each blank's text colour as first built, restored by clearMarks.
     */
    private final Map<View, Integer> blankColors = new HashMap<>();
    /**
     * While true, card touches return false, so cards neither drag nor tap back to the pool.
     */
    private boolean locked;
    /**
     * Movement in px under which a release counts as a tap.
     */
    private int touchSlop;

    public DragAndDropBlankQuestion(Context context) {
        super(context);
        init(context);
    }

    public DragAndDropBlankQuestion(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        questionsPanel = new LinearLayout(context);
        questionsPanel.setOrientation(LinearLayout.VERTICAL);
        answersPanel = new FlexboxLayout(context);
        answersPanel.setFlexWrap(FlexWrap.WRAP);
        content.addView(questionsPanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(answersPanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // a dragged card is drawn outside its own row
        setClipChildren(false);
        content.setClipChildren(false);
        answersPanel.setClipChildren(false);
    }

    public void setDropAnswerToQuestion(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setAdapter(BlankQuestionAdapter adapter) {
        this.adapter = adapter;
        // Everything tied to the old rows is dropped first, so a second call starts a fresh
        // question.
        questionsPanel.removeAllViews();
        targets.clear();
        placed.clear();
        marks.clear();
        blankColors.clear();
        locked = false;
        for (int row = 0; row < adapter.getQuestionCount(); row++) {
            BlankTextView question = adapter.createQuestionView(questionsPanel, row);
            questionsPanel.addView(question);
            targets.add(question.getTargets());
            // Colours are read right after createQuestionView, before any marking can change them.
            for (View target : question.getTargets())
                blankColors.put(target, ((TextView) target).getCurrentTextColor());
        }
        fillAnswers();
    }

    private void fillAnswers() {
        answersPanel.removeAllViews();
        for (int i = 0; i < adapter.getAnswerCount(); i++) {
            View card = adapter.createAnswerView(answersPanel, i);
            // The tag tells adapter cards from revealAnswers fill-ins and is what indexOf and the
            // listener report.
            card.setTag(R.id.TAG_INDEX, i);
            setDragListener(card);
            answersPanel.addView(card);
        }
    }

    private void setDragListener(final View card) {
        card.setOnTouchListener(new OnTouchListener() {
            float startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch fall through to the views beneath.
                if (locked)
                    return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getRawX();
                        startY = event.getRawY();
                        // Keeps ancestors from taking over the gesture once the card starts
                        // moving.
                        card.getParent().requestDisallowInterceptTouchEvent(true);
                        if (dropListener != null)
                            dropListener.onDragStarted(indexOf(card));
                        // Returning true claims the gesture so MOVE and UP arrive here.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates keep the offset steady while the card itself
                        // moves: a finger 40 px right of the touch-down point puts the card 40 px
                        // right.
                        card.setTranslationX(event.getRawX() - startX);
                        card.setTranslationY(event.getRawY() - startY);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Translation is cleared before the hit test, so a placed card's own rect
                        // is its resting place, not the spot under the finger.
                        card.setTranslationX(0);
                        card.setTranslationY(0);
                        // Both axes must stay under touchSlop: with a slop of 8 px, moving 5 px
                        // across and 3 down is a tap, and a tap never looks for a slot.
                        boolean tap = Math.abs(event.getRawX() - startX) < touchSlop && Math.abs(event.getRawY() - startY) < touchSlop;
                        String key = tap ? null : slotAt( (int) event.getRawX(), (int) event.getRawY());
                        // CANCEL only snaps the card back. On UP a placed card tapped or dropped
                        // off every blank returns to the pool, one dropped on a blank moves there,
                        // and a pool card tapped or dropped elsewhere stays put.
                        if (event.getAction() == MotionEvent.ACTION_UP && (key != null || keyOf(card) != null)) {
                            // Releasing first frees the card's old blank, so dropping it on its
                            // own spot puts it back in place.
                            release(card);
                            if (key != null)
                                place(card, key);
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Only for cards made by fillAnswers; fill-ins from revealAnswers carry no TAG_INDEX.
     */
    private int indexOf(View card) {
        return (Integer) card.getTag(R.id.TAG_INDEX);
    }

    /**
     * Linear scan of placed; null means the card is in the pool.
     */
    private String keyOf(View card) {
        for (Map.Entry<String, View> entry : placed.entrySet()) {
            if (entry.getValue() == card)
                return entry.getKey();
        }
        return null;
    }

    /** The blank (or the card standing in it) under a screen point. */
    private String slotAt(int x, int y) {
        // Rows and blanks are tested in order, and the first hit wins.
        for (int row = 0; row < targets.size(); row++) {
            for (int i = 0; i < targets.get(row).size(); i++) {
                // A filled blank is GONE, so the card standing in it supplies the hit area
                // instead.
                View slot = placed.containsKey(row + "-" + i) ? placed.get(row + "-" + i) : targets.get(row).get(i);
                if (screenRect(slot).contains(x, y))
                    return row + "-" + i;
            }
        }
        return null;
    }

    /**
     * Screen coordinates, to compare with the raw touch points.
     */
    private static Rect screenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    private View target(String key) {
        // Keys are built as row + "-" + index, so "2-1" is the second blank of the third row.
        String[] parts = key.split("-");
        return targets.get(Integer.parseInt(parts[0])).get(Integer.parseInt(parts[1]));
    }

    /** Puts a card in a blank, sending back the card that stood there. */
    private void place(View card, String key) {
        // The occupant goes back to the pool first, so onAnswerRemoved fires before
        // onAnswerDropped.
        if (placed.containsKey(key))
            release(placed.get(key));
        View target = target(key);
        ViewGroup row = (ViewGroup) target.getParent();
        ((ViewGroup) card.getParent()).removeView(card);
        // Inserting the card right after the blank and hiding the blank lets the card take its
        // place in the row's flow.
        row.addView(card, row.indexOfChild(target) + 1);
        target.setVisibility(GONE);
        placed.put(key, card);
        // Fill-ins from revealAnswers carry no TAG_INDEX and are not reported.
        if (dropListener != null && card.getTag(R.id.TAG_INDEX) != null) {
            String[] parts = key.split("-");
            dropListener.onAnswerDropped(indexOf(card), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }
    }

    /** Takes a card out of its blank, if it stands in one, back to the pool. */
    private void release(View card) {
        String key = keyOf(card);
        // Pool cards are left where they are.
        if (key == null)
            return;
        placed.remove(key);
        ((ViewGroup) card.getParent()).removeView(card);
        // The blank reappears, and the card is appended at the end of the pool rather than at its
        // old position.
        target(key).setVisibility(VISIBLE);
        answersPanel.addView(card);
        if (dropListener != null) {
            String[] parts = key.split("-");
            dropListener.onAnswerRemoved(indexOf(card), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        }
    }

    public void markAnswer(int row, int target, boolean correct) {
        // Only records, and a second call for the same blank overwrites; nothing shows until
        // applyMarks.
        marks.put(row + "-" + target, correct);
    }

    /** Shows the marks on the cards (or on the empty blanks) and stops the dragging. */
    public void applyMarks() {
        for (Map.Entry<String, Boolean> mark : marks.entrySet()) {
            String[] parts = mark.getKey().split("-");
            // An empty blank gets the mark itself; row and target must name an existing blank.
            View view = placed.containsKey(mark.getKey()) ? placed.get(mark.getKey()) : target(mark.getKey());
            adapter.markAnswerView(view, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), mark.getValue());
        }
        locked = true;
    }

    /** Puts the right answer in every blank not marked correct. */
    public void revealAnswers() {
        for (int row = 0; row < targets.size(); row++) {
            for (int i = 0; i < targets.get(row).size(); i++) {
                String key = row + "-" + i;
                // Only a TRUE mark is skipped, so blanks marked false and unmarked blanks are both
                // filled.
                if (Boolean.TRUE.equals(marks.get(key)))
                    continue;
                View card = placed.get(key);
                if (card == null) {
                    // The fill-in joins the pool first because place removes a card from its
                    // current parent.
                    card = adapter.createAnswerView(answersPanel, 0);
                    answersPanel.addView(card);
                    place(card, key);
                }
                // A wrong card already in the blank is kept and handed over to show the right
                // answer.
                adapter.showCorrectAnswer(card, row, i);
            }
        }
        locked = true;
    }

    /** Sends every card back and builds the pool afresh. */
    public void clearAnswers() {
        // Iterates a copy, since release and the removal below change placed.
        for (View card : new ArrayList<>(placed.values())) {
            // Adapter cards go back through release, firing onAnswerRemoved; fill-ins are removed
            // outright and their blank shown.
            if (card.getTag(R.id.TAG_INDEX) != null) {
                release(card);
            } else {
                String key = keyOf(card);
                placed.remove(key);
                ((ViewGroup) card.getParent()).removeView(card);
                target(key).setVisibility(VISIBLE);
            }
        }
        // The rebuild discards the released cards too, so the pool ends with fresh cards in
        // adapter order; marks and the lock stay as they were.
        fillAnswers();
    }

    /** Forgets the marks, gives the blanks their colour back and lets the cards move again. */
    public void clearMarks() {
        // Each marked blank gets its saved colour back whether or not a card fills it; cards
        // changed by markAnswerView are left as they are.
        for (String key : marks.keySet()) {
            View target = target(key);
            ((TextView) target).setTextColor(blankColors.get(target));
        }
        marks.clear();
        locked = false;
    }
}
