/*
 * Maps one mood journal entry to an ORMLite table: an id assigned on insert, creation and edit
 * times, a mood level, free text and two image URIs, all reached through plain getters and
 * setters. Sorting a list of entries uses compareTo, which orders them by creation time with the
 * newest first.
 */
package com.dalvavik.imood.data.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class MoodEntry implements Comparable<MoodEntry> {

    /**
     * ORMLite builds instances through this no-argument constructor when it reads rows, so it has
     * to stay.
     */
    public MoodEntry()
    {
    }

    @DatabaseField(generatedId = true)
    private int id;

    public int getId() {
        return id;
    }

    @DatabaseField
    private Date created;

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Null until the entry is edited.
     */
    @DatabaseField
    private Date edited;

    public Date getEdited() {
        return edited;
    }

    public void setEdited(Date edited) {
        this.edited = edited;
    }

    /**
     * 0 is the best mood and 9 the worst.
     */
    @DatabaseField
    private int moodLevel;

    public int getMoodLevel() {
        return moodLevel;
    }

    public void setMoodLevel(int moodLevel) {
        this.moodLevel = moodLevel;
    }

    @DatabaseField
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @DatabaseField
    private String photoUri;

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    @DatabaseField
    private String thumbUri;

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    /**
     * Newest first: an entry created later sorts before an older one.
     */
    @Override
    public int compareTo(MoodEntry another) {
        // The operands are swapped to reverse Date's natural order: an entry created at 10:00
        // compared with one created at 9:00 gets a negative result and sorts first.
        return another.created.compareTo(created);
    }
}
