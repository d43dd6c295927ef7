/*
 * Declares registration of an EventHandler for events of a given class type, with a second form
 * that also takes an Executor.
 */
package com.google.firebase.events;

import com.google.android.gms.common.annotation.KeepForSdk;

import com.google.firebase.events.EventHandler;

import java.util.concurrent.Executor;

@KeepForSdk
public interface Subscriber {
  @KeepForSdk
  <T> void subscribe(Class<T> type, EventHandler<? super T> handler);

  @KeepForSdk
  <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> handler);
}
