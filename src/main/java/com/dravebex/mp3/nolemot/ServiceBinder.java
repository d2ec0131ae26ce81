/*
 * Binder that holds one service object and hands it back unchanged from getService.
 */
package com.dravebex.mp3.nolemot;

import android.os.Binder;

/**
 * Hands the bound service out to clients in the same process.
 */
public class ServiceBinder<T> extends Binder {

  private final T service;

  public ServiceBinder(T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
