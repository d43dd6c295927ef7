package com.pelvador.ilib.storage;

import android.database.sqlite.SQLiteDatabase;

class EntryTable extends RecordLookup {
    EntryTable(SQLiteDatabase db) {}
}
