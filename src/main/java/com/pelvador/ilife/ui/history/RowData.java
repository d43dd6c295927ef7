package com.pelvador.ilife.ui.history;

import java.util.ArrayList;

/**
 * One row of the split table: the texts shown per column and the numbers behind them
 * (-1 where a column has no value).
 */
public class RowData {
    public final ArrayList<String> values;
    public final ArrayList<Double> numbers;

    public RowData(ArrayList<String> values, ArrayList<Double> numbers) {
        this.values = values;
        this.numbers = numbers;
    }
}
