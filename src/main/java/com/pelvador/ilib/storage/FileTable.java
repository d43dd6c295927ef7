package com.pelvador.ilib.storage;

import android.database.sqlite.SQLiteDatabase;

class FileTable extends RecordLookup {
    FileTable(SQLiteDatabase db) {}
}
