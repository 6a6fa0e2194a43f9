package com.evnobex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evnobex.netmsg.BleService;
import com.evnobex.netmsg.DeviceNetConfig;
import com.evnobex.stubs.ServiceHost;
import com.evnobex.stubs.WostonBleDevice;
import com.evnobex.stubs.WostonTcpDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here (mvn -q test -Dtest=StartApp): a stand-in device
 * advertises over BLE and listens over TCP, the app's services are registered for binding, and the
 * launcher found through the manifest is started. It prints what the screen shows and saves a
 * picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Starts the activity that the manifest names for ACTION_MAIN and CATEGORY_LAUNCHER. */
    static Activity startLauncher(Application app) throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        return Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new WostonBleDevice("WOSTON-01", "00:11:22:33:44:01", -58);
        try (WostonTcpDevice tcpDevice = new WostonTcpDevice()) {
            SmartNeutralApplication.DeviceHost = "127.0.0.1";
            SmartNeutralApplication.DevicePort = tcpDevice.port();
            ServiceHost.register(BleService.class);
            ServiceHost.register(DeviceNetConfig.class);

            Activity screen = startLauncher(app);
            shadowOf(Looper.getMainLooper()).idle();

            View root = screen.getWindow().getDecorView();
            System.out.println("Started " + screen.getClass().getName() + "; the screen shows:");
            for (TextView view : Views.texts(root)) {
                System.out.println((view instanceof Button ? "  [button] " : "  ") + view.getText());
            }
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());
        }
    }
}
