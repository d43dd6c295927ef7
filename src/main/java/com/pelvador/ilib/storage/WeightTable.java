package com.pelvador.ilib.storage;

import android.database.sqlite.SQLiteDatabase;

class WeightTable extends RecordLookup {
    WeightTable(SQLiteDatabase db) {}
}
