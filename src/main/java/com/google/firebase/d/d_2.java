package com.google.firebase.d;

import com.google.android.gms.common.annotation.KeepForSdk;

import com.google.firebase.events.EventHandler;

import java.util.concurrent.Executor;

/**
 * Registers handlers for events of a given type, with or without an executor to run them on.
 */
@KeepForSdk
public interface d_2 {
  @KeepForSdk
  <T> void a(Class<T> type, EventHandler<? super T> handler);

  @KeepForSdk
  <T> void b(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
