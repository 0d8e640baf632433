/*
 * An IntentService whose onHandleIntent throws UnsupportedOperationException for every intent, and
 * whose constructor passes null as the worker name.
 */
package com.galmelor.pointer.lib.services;

import android.app.IntentService;
import android.content.Intent;

public class ImportProjectService extends IntentService {

  protected ImportProjectService() {
    super(null);
  }
  @Override protected void onHandleIntent(Intent intent) {
    throw new UnsupportedOperationException();
  }
}
