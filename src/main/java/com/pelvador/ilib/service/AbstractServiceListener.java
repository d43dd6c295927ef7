/*
 * Leaves onResult abstract so each subclass must supply its own result handling.
 */
package com.pelvador.ilib.service;

import app.util.ProgressTracker;

public abstract class AbstractServiceListener implements ProfileCallback {
    @Override
    public abstract void onResult(int resultCode, ProgressTracker progressTracker);
}
