/*
 * Holds one tag's name, use count, mood-level sum and average, copied from a MoodTag when built,
 * and ranks tags by a key computed from count and sum.
 */
package com.dalvavik.imood.data.data;

public class MoodTagStat implements Comparable<MoodTagStat> {
    private String tag;
    private float tagAverage;
    private int count;
    private int moodSum;

    public MoodTagStat(MoodTag tag) {
        this.tag = tag.getTag();
        this.tagAverage = (float)tag.getSumMoodLevel() / (float)tag.getCount();
        this.count = tag.getCount();
        this.moodSum = tag.getSumMoodLevel();
    }

    public String getTag() {
        return tag;
    }

    public float getTagAverage() {
        return tagAverage;
    }

    @Override
    public int compareTo(MoodTagStat another) {
        // The key works out to 9*count - 2*sum: count 3 with sum 6 gives (30-6)*2-33 = 15. The
        // other tag's key minus this one's puts higher keys first when sorted.
        int c1 = (another.count*10-another.moodSum)*2-(another.count*10+another.count);
        int c2 = (count*10-moodSum)*2-(count*10+count);
        return c1-c2;
    }
}
