/*
 * Insertion sort, best first: each score shifts past smaller ones to its left, and equal scores
 * keep their order.
 */
package unnamed;

public final class ScoreSorter {
    // sorts the scores in place, best first
    public static void sort(int[] scores) {
        for (int n = 1; n < scores.length; n++) {
            int score = scores[n];
            int m = n;
            for (; m > 0 && scores[m - 1] < score; m--) {
                scores[m] = scores[m - 1];
            }
            scores[m] = score;
        }
    }
}
