/*
 * A plain holder for one pal's list entry with public id, name, score, rank, avatar URL and two
 * text fields.
 */
package com.pelvador.ilife.ui.pals;

public class PalRecord {
    public int id;
    public String name;
    public int score;
    public int rank;
    public String avatarUrl;
    public String note;
    public String description;

    public PalRecord() {
        this.id = 0;
        this.name = "";
        this.score = 0;
        this.rank = 0;
        this.avatarUrl = "";
        this.note = "";
        this.description = "";
    }

    /**
     * The note argument is stored in description, and note itself stays empty.
     */
    public PalRecord(int id, String name, String avatarUrl, int rank, int score, String note) {
        this.id = id;
        this.name = name;
        this.score = score;
        this.rank = rank;
        this.avatarUrl = avatarUrl;
        this.note = "";
        this.description = note;
    }
}
