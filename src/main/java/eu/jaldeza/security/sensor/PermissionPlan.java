/*
 * Describes the setup steps the app walks the user through as a list of items built for one SDK
 * level. Each item carries display text, a settings path and whether it is required.
 * runtimePermissions flattens the runtime items into one permission array, and next picks what the
 * screen does for an item from its grant state. Nothing is cached, so each call rebuilds the list.
 */
package eu.jaldeza.security.sensor;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class PermissionPlan {
    /**
     * Standard Android settings action for asking to ignore battery optimisations.
     */
    public static final String ACTION_BATTERY_EXEMPTION = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS";

    private PermissionPlan() {
    }

    public enum Kind {RUNTIME, BATTERY}

    public enum Next {IN_APP_DIALOG, EXACT_SETTINGS_PAGE, BLOCKED, DONE}

    public record Item(
            String key,
            Kind kind,
            String title,
            String reason,
            String[] permissions,
            boolean required,
            String instruction
    ) {
    }

    /**
     * Camera and microphone come first and are the only required items; notifications needs API 33
     * and nearby devices needs API 31. On API 30, for example, the list is camera, microphone,
     * location, battery.
     */
    public static List<Item> items(int sdkInt) {
        List<Item> result = new ArrayList<>();
        result.add(new Item("camera", Kind.RUNTIME, "Camera", "Sees movement and takes alarm photos", new String[]{Manifest.permission.CAMERA}, true, "Permissions → Camera → Allow"));
        result.add(new Item("microphone", Kind.RUNTIME, "Microphone", "Hears unusual sounds", new String[]{Manifest.permission.RECORD_AUDIO}, true, "Permissions → Microphone → Allow"));
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            result.add(new Item("notifications", Kind.RUNTIME, "Notifications", "Shows that protection is on", new String[]{Manifest.permission.POST_NOTIFICATIONS}, false, "Notifications → Allow"));
        }
        if (sdkInt >= Build.VERSION_CODES.S) {
            result.add(new Item("bluetooth", Kind.RUNTIME, "Nearby devices", "Bluetooth alerts and the emergency button", new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, false, "Permissions → Nearby devices → Allow"));
        }
        // Below API 31, Bluetooth scanning needs location, so the reason text depends on the SDK
        // level.
        result.add(new Item("location", Kind.RUNTIME, "Precise location", sdkInt >= Build.VERSION_CODES.S ? "Adds GPS position to emergency alarms" : "GPS on emergency alarms and Bluetooth alerts", new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, false, "Permissions → Location → Allow only while using the app · Use precise location"));
        result.add(new Item("battery", Kind.BATTERY, "No battery limits", "Keeps Andur running when the screen is off", new String[0], false, "Tap Allow to let Andur run without battery limits"));
        return result;
    }

    /**
     * Keeps item order; on API 33 this yields seven entries, including both Bluetooth and both
     * location permissions.
     */
    public static String[] runtimePermissions(int sdkInt) {
        List<String> result = new ArrayList<>();
        for (Item item : items(sdkInt)) {
            if (item.kind() == Kind.RUNTIME) {
                for (String permission : item.permissions()) result.add(permission);
            }
        }
        return result.toArray(new String[0]);
    }

    public static String[] bluetoothPermissions(int sdkInt) {
        return sdkInt >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * A grant ends the step; battery always goes to its settings page, and a permanently denied
     * runtime item can only be marked blocked.
     */
    public static Next next(Item item, boolean granted, boolean permanentlyDenied) {
        if (granted) return Next.DONE;
        if (item.kind() == Kind.BATTERY) return Next.EXACT_SETTINGS_PAGE;
        return permanentlyDenied ? Next.BLOCKED : Next.IN_APP_DIALOG;
    }
}
