/*
 * The start: does the host's part under Robolectric and no more. It installs sample apps with
 * notification channels, starts SystemUI with the module loaded, posts notifications, binds the
 * app's XposedService, launches MainActivity, runs the main looper until the app list and its
 * icons have arrived, and saves the screen to target/start.png.
 */
package io.github.tordeno.NotyIsFolded;

import static io.github.tordeno.NotyIsFolded.SystemUiHost.channel;

import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import io.github.tordeno.NotyIsFolded.ui.MainActivity;
import io.github.tordeno.NotyIsFolded.ui.SettingsModel;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        SystemUiHost host = new SystemUiHost();
        host.installApp("com.example.chat", "Chat", false,
                channel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH),
                channel("offers", "Offers", NotificationManager.IMPORTANCE_MIN));
        host.installApp("com.example.weather", "Weather", false,
                channel("daily", "Daily forecast", NotificationManager.IMPORTANCE_DEFAULT));
        host.installApp("com.example.updater", "System updater", true,
                channel("updates", "Updates", NotificationManager.IMPORTANCE_LOW));
        host.startSystemUi();
        host.post("com.example.chat", "messages", false);
        host.post("com.example.weather", "daily", true);
        host.bindService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsModel model = new ViewModelProvider(activity).get(SettingsModel.class);
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        SystemUiHost.until(() -> !model.getApps().isEmpty());
        // Robolectric draws no frames of its own, so the wait draws each one, as the display would;
        // drawing lays out the list, whose visible rows ask for their icons.
        SystemUiHost.until(() -> {
            screen.draw(new Canvas(shot));
            return model.getApps().stream().allMatch(app -> model.icon(app.getPkg()) != null);
        });
        SystemUiHost.idle();
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started: " + model.getApps().size() + " apps listed, screen saved to target/start.png");
    }
}
