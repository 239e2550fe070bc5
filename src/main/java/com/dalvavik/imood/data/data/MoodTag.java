/*
 * Maps one hashtag row to an ORMLite table with a generated id and the fixed column names tag and
 * count. The class only holds values: count and sumMoodLevel stay in step only if callers set
 * both, and dividing the sum by the count gives the tag's average mood level.
 */
package com.dalvavik.imood.data.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A hashtag with how many entries use it and the sum of their mood levels.
 */
@DatabaseTable
public class MoodTag {

    public MoodTag()
    {
    }

    @DatabaseField(generatedId = true)
    private int id;

    public int getId() {
        return id;
    }

    @DatabaseField(columnName = "tag")
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @DatabaseField(columnName = "count")
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @DatabaseField
    private int sumMoodLevel;

    public int getSumMoodLevel() {
        return sumMoodLevel;
    }

    public void setSumMoodLevel(int sumMoodLevel) {
        this.sumMoodLevel = sumMoodLevel;
    }
}
