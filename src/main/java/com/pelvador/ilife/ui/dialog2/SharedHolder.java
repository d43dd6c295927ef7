/*
 * Holds the single ConnectionManager created when this class is first loaded.
 */
package com.pelvador.ilife.ui.dialog2;

class SharedHolder {
    public static final ConnectionManager instance = new ConnectionManager();
}
