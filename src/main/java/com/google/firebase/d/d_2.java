package com.google.firebase.d;

import com.google.android.gms.common.annotation.KeepForSdk;

import java.util.concurrent.Executor;

/**
 * Registers handlers for events of a given type, with or without an executor to run them on.
 */
@KeepForSdk
public interface d_2 {
  @KeepForSdk
  <T> void a(Class<T> type, b_2<? super T> handler);

  @KeepForSdk
  <T> void b(Class<T> type, Executor executor, b_2<? super T> handler);
}
