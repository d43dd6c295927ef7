package com.pelvador.ilib.storage;

import android.content.Context;

public class DataStore {
    private final CacheManager cache;

    public DataStore(Context context) {
        cache = new CacheManager(context);
    }
}
