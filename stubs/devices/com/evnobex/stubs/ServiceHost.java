// Stand-in for the part of Android that Robolectric leaves out: it creates a bound service and
// registers its binder, so that an app's bindService reaches it.
package com.evnobex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class ServiceHost {

    public static <T extends Service> ServiceController<T> register(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                controller.get().onBind(new Intent(app, serviceClass)));
        return controller;
    }
}
