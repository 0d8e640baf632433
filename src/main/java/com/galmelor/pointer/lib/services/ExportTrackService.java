/*
 * IntentService whose handler throws UnsupportedOperationException for each intent; its
 * constructor passes a null worker name.
 */
package com.galmelor.pointer.lib.services;

import android.app.IntentService;
import android.content.Intent;

public class ExportTrackService extends IntentService {
    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException();
    }

    protected ExportTrackService() {
        super(null);
    }
}
