/*
 * Test helper that registers a core service's onBind binder with Robolectric's shadow application,
 * so a later bindService for that component connects to this instance. The one-argument overload
 * first builds and creates a fresh service through Robolectric.
 */
package com.garmin.android.apps.autolynk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.garmin.android.apps.autolynk.service.GarminUsbLinkCoreService;

import org.robolectric.Robolectric;

/** Hands bindService the binder that Android would give the bound core service; Robolectric gives none by itself. */
public final class CoreServiceBinding {
    private CoreServiceBinding() {
    }

    public static GarminUsbLinkCoreService bind(Application app, GarminUsbLinkCoreService service) {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GarminUsbLinkCoreService.class), service.onBind(new Intent()));
        // Returned so the caller holds the same instance that the app's bindService will reach.
        return service;
    }

    public static GarminUsbLinkCoreService bind(Application app) {
        return bind(app, Robolectric.buildService(GarminUsbLinkCoreService.class).create().get());
    }
}
