package com.taldetia.college.libs.blankQuestion;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

public class CalculatePositionBlank {

    /**
     * Returns the box of the first occurrence of targetWord, or null when it is absent. left and
     * right are screen x coordinates; top and bottom are relative to parentTextView (line bounds
     * plus scroll and top padding). The TextView must already be laid out, since getLayout() is
     * used without a null check.
     */
    public static Rect getPositionBlank(Context context, TextView parentTextView, String targetWord) {

        Rect parentTextViewRect = new Rect();

        final int startOffsetOfClickedText = (parentTextView.getText().toString()).indexOf(targetWord);
        int endOffsetOfClickedText = startOffsetOfClickedText + targetWord.length();

        if (startOffsetOfClickedText == -1) {
            // Didn't find word in text
            parentTextViewRect = null;
        } else {

            // Get the text layout
            Layout textViewLayout = parentTextView.getLayout();

            // Attempt to find bounding rectangle for the word within the TextView
            // Note: the X coordinates of word limits are given by:
            // startXCoordinatesOfClickedText and endXCoordinatesOfClickedText
            // However as soon as the word spans multiple lines (wrapped text)
            // we will only get X coordinates within that line :-(
            double startXCoordinatesOfClickedText = textViewLayout.getPrimaryHorizontal(startOffsetOfClickedText);
            double endXCoordinatesOfClickedText = textViewLayout.getPrimaryHorizontal(endOffsetOfClickedText);


            // Get the rectangle of the line of the starting character
            int currentLineStartOffset = textViewLayout.getLineForOffset(startOffsetOfClickedText);
            int currentLineEndOffset = textViewLayout.getLineForOffset(endOffsetOfClickedText);
            // The word wraps when its first character and the offset just past its last fall on
            // different lines.
            boolean keywordIsInMultiLine = currentLineStartOffset != currentLineEndOffset;

            textViewLayout.getLineBounds(currentLineStartOffset, parentTextViewRect);


            // Calculate the Y position of where we expect to find the word
            int[] parentTextViewLocation = {0,0};
            parentTextView.getLocationOnScreen(parentTextViewLocation);

            final double parentTextViewTopAndBottomOffset = parentTextView.getScrollY() +
                    parentTextView.getCompoundPaddingTop();

            parentTextViewRect.top += parentTextViewTopAndBottomOffset;
            parentTextViewRect.bottom += parentTextViewTopAndBottomOffset;


            if (keywordIsInMultiLine) {

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int screenHeight = display.getHeight();

                // The word spans multiple lines: keep the part on the first line if there is
                // more room above the line than below it, otherwise the part on the last line
                boolean isEndOfLineBeforeEndOfWord = (parentTextViewLocation[1] + parentTextViewRect.top > screenHeight - (parentTextViewLocation[1] + parentTextViewRect.bottom));

                if(isEndOfLineBeforeEndOfWord) {

                    // Keep the first-line part, ending at that line's right edge.
                    endXCoordinatesOfClickedText = textViewLayout.getLineRight(currentLineStartOffset);
                } else {

                    // Switch to the last line's box, shifted by the same offset, starting at that
                    // line's left edge.
                    parentTextViewRect = new Rect();
                    textViewLayout.getLineBounds(currentLineEndOffset, parentTextViewRect);

                    parentTextViewRect.top += parentTextViewTopAndBottomOffset;
                    parentTextViewRect.bottom += parentTextViewTopAndBottomOffset;

                    startXCoordinatesOfClickedText = textViewLayout.getLineLeft(currentLineEndOffset);
                }
            }

            // Line bounds start at left 0. += with a double operand truncates back to int. E.g.
            // TextView at screen x 100, word starting 40 px into the line, 16 px left padding:
            // left 156. A word ending at x 90 then gives right 156 + 50 = 206.
            parentTextViewRect.left += parentTextViewLocation[0] +
                    startXCoordinatesOfClickedText +
                    parentTextView.getCompoundPaddingLeft() -
                    parentTextView.getScrollX();

            parentTextViewRect.right = (int) (parentTextViewRect.left +
                    endXCoordinatesOfClickedText -
                    startXCoordinatesOfClickedText);
        }
        return parentTextViewRect;
    }
}
