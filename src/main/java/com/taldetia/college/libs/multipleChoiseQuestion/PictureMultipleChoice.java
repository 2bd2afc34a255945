/*
 * Builds a vertical list of tappable choice cards from Choice objects and colours them from three
 * pieces of state: the picked index, a lock flag and whether the correct answer is revealed.
 * setListPictures inflates one card per choice. It wires each card's tap to store the index,
 * recolour every card through refresh and then pass that Choice to the listener. Typeface and mode
 * are read only while cards are inflated, so they must be set before setListPictures.
 * setShowCorrectAnswer and reset recolour at once.
 */
package com.taldetia.college.libs.multipleChoiseQuestion;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.taldetia.college.R;
import com.taldetia.college.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of choice cards, each with an optional picture and a text. A pick is reported at once;
 * lock() stops further picks. With the correct answer shown, the right card turns green and a
 * wrong pick red. Mode 1 shows the texts only.
 */
public class PictureMultipleChoice extends LinearLayout {

    /**
     * Plain holder built through createChoice; its fields are package-visible, so the view reads
     * them directly when inflating and colouring cards.
     */
    public class Choice {
        String image;
        String text;
        boolean correct;

        public boolean isCorrect() {
            return correct;
        }
    }

    public interface OnAnswerSelectedListener {
        void onAnswerSelected(Choice choice);
    }

    private List<Choice> choices = new ArrayList<>();
    private List<View> itemViews = new ArrayList<>();
    private OnAnswerSelectedListener listener;
    private int selectedIndex = -1;
    private int selectedColor = Color.LTGRAY;
    private Typeface typeface;
    private int mode;
    private boolean locked;
    private boolean showCorrectAnswer;

    public PictureMultipleChoice(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public PictureMultipleChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Choice createChoice(String image, String text, boolean correct) {
        Choice choice = new Choice();
        choice.image = image;
        choice.text = text;
        choice.correct = correct;
        return choice;
    }

    /**
     * Replaces the whole list: old cards are removed and the card list is rebuilt in the same
     * order, so itemViews.get(i) always matches choices.get(i). selectedIndex, locked and
     * showCorrectAnswer are left as they were; reset() clears them.
     */
    public void setListPictures(ArrayList<Choice> choices) {
        this.choices = choices;
        removeAllViews();
        itemViews.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < choices.size(); i++) {
            // Copied into a final local so each anonymous click listener keeps its own position.
            final int index = i;
            Choice choice = choices.get(i);
            View item = inflater.inflate(R.layout.lst_item_picture_choice, this, false);
            TextView text = (TextView) item.findViewById(R.id.tvText);
            ImageView image = (ImageView) item.findViewById(R.id.ivImage);
            text.setText(choice.text);
            if (typeface != null)
                text.setTypeface(typeface);
            // Mode 1 hides every picture; in any other mode a card hides its picture only when its
            // choice has no image URL.
            if (mode == 1 || CommonUtils.isNullOrEmpty(choice.image))
                image.setVisibility(GONE);
            else
                Picasso.with(getContext()).load(choice.image).into(image);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After lock() a tap neither changes the pick nor reaches the listener.
                    if (locked)
                        return;
                    selectedIndex = index;
                    // Recolours before notifying, so a listener that reads getSelectedIndex sees
                    // the new pick and the cards already show it.
                    refresh();
                    if (listener != null)
                        listener.onAnswerSelected(PictureMultipleChoice.this.choices.get(index));
                }
            });
            addView(item);
            itemViews.add(item);
        }
        refresh();
    }

    /**
     * Each card's colour is chosen in priority order: the revealed correct answer, then a revealed
     * wrong pick, then an unrevealed pick, else white. Example with choice 2 correct and choice 0
     * picked: before the reveal card 0 gets selectedColor and the rest stay white. After
     * setShowCorrectAnswer(true), card 2 gets trueColor, card 0 falseColor and card 1 white. Text
     * is dark gray on white and white on any other colour.
     */
    private void refresh() {
        int trueColor = ContextCompat.getColor(getContext(), R.color.trueAnswerPictureMultiple);
        int falseColor = ContextCompat.getColor(getContext(), R.color.falseAnswerPictureMultiple);
        int textColor = ContextCompat.getColor(getContext(), R.color.darkGrayText);
        for (int i = 0; i < itemViews.size(); i++) {
            int color = Color.WHITE;
            if (showCorrectAnswer && choices.get(i).correct)
                color = trueColor;
            else if (showCorrectAnswer && i == selectedIndex)
                color = falseColor;
            else if (i == selectedIndex)
                color = selectedColor;
            ((CardView) itemViews.get(i).findViewById(R.id.cardView)).setCardBackgroundColor(color);
            ((TextView) itemViews.get(i).findViewById(R.id.tvText)).setTextColor(color == Color.WHITE ? textColor : Color.WHITE);
        }
    }

    public void setSelectedAnswerListener(OnAnswerSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Not applied until the next recolour: a tap, a reveal, a reset or a new list.
     */
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setTypeFace(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only blocks taps; the colours stay as they are until a reveal or reset.
     */
    public void lock() {
        locked = true;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setShowCorrectAnswer(boolean showCorrectAnswer) {
        this.showCorrectAnswer = showCorrectAnswer;
        refresh();
    }

    /**
     * Clears the pick, unlocks taps and hides the answer while keeping the current cards.
     */
    public void reset() {
        selectedIndex = -1;
        locked = false;
        showCorrectAnswer = false;
        refresh();
    }

    /**
     * The index follows the order passed to setListPictures; an index outside the list throws from
     * the list.
     */
    public View getItemView(int index) {
        return itemViews.get(index);
    }
}
