package com.taldetia.college.libs;

/**
 * Two similarity measures: a word-overlap percentage and a normalized edit distance.
 */
public class StringSimilarity {
    /**
     * Returns 0 to 100, computed as matched words over the longer word count. For example, "a b c"
     * against "a c" matches "a" and "c" for 2 points, so 2*100/3 ≈ 66.7. An empty string splits
     * into one empty word, so the division is never by zero.
     */
    public static double getStringSimilarity(String str1, String str2) {
        //remove dots and question marks from string
        str1 = str1.replaceAll("\\.", "");
        str1 = str1.replaceAll("\\?", "");
        str2 = str2.replaceAll("\\.", "");
        str2 = str2.replaceAll("\\?", "");

        double score = 0.0;
        String[] str1Array = str1.toLowerCase().trim().split(" ");
        String[] str2Array = str2.toLowerCase().trim().split(" ");
        String[] largeArray = str1Array;
        String[] smallArray = str2Array;
        if (str2Array.length > str1Array.length) {
            largeArray = str2Array;
            smallArray = str1Array;
        }
        for (int i = 0; i < largeArray.length; i++) {
            for (int j = 0; j < smallArray.length; j++) {
                // i - j is the position offset between the matched words. An offset of 1 or less,
                // either way, scores 1. A larger offset scores 0.5.
                double offset = Math.abs(i - j);
                if (largeArray[i].equals(smallArray[j])) {
                    if (offset <= 1)
                        score += 1.0;
                    else
                        score += 0.5;
                    // Each word of the larger array scores at most once, at its first match.
                    break;
                }
            }
        }
        score = (100 * score) / largeArray.length;
        return score;
    }

    /**
     * Calculates the similarity (a number within 0 and 1) between two strings.
     */
    public static double similarity(String s1, String s2) {
        // For example, "kitten" against "sitting" has distance 3, so the result is (7 - 3) / 7 ≈
        // 0.571.
        String longer = s1, shorter = s2;
        if (s1.length() < s2.length()) { // longer should always have greater length
            longer = s2;
            shorter = s1;
        }
        int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0; /* both strings are zero length */ }
        return (longerLength - editDistance(longer, shorter)) / (double) longerLength;
    }

    // Levenshtein edit distance, case-insensitive.
    public static int editDistance(String s1, String s2) {
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();

        // Only one row is kept. costs holds the previous row, and lastValue holds the current
        // row's value at j - 1.
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= s2.length(); j++) {
                if (i == 0)
                    costs[j] = j;
                else {
                    if (j > 0) {
                        // costs[j - 1] is still the previous row here, which is the diagonal cell.
                        int newValue = costs[j - 1];
                        if (s1.charAt(i - 1) != s2.charAt(j - 1))
                            newValue = Math.min(Math.min(newValue, lastValue),
                                    costs[j]) + 1;
                        // This is written only after it has been read as the diagonal.
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            // The inner loop never stores the last column, so it is stored here.
            if (i > 0)
                costs[s2.length()] = lastValue;
        }
        return costs[s2.length()];
    }
}
