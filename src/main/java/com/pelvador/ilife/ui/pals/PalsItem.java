/*
 * Holds a label, a count and a type tag for a pals list row; type takes one of the TYPE_ values
 * below.
 */
package com.pelvador.ilife.ui.pals;

public class PalsItem {

    public String label;
    public int count;
    public int type;

    public PalsItem(String label, int count, int type) {
        this.type = TYPE_NONE;
        this.label = label;
        this.count = count;
        this.type = type;
    }

    public static int TYPE_NONE = 0;
    public static int TYPE_FRIEND = 1;
    public static int TYPE_REQUEST = 2;
}
