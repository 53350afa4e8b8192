/*
 * Gathers battery, thermal, connectivity, storage, audio-volume and device facts into one JSON
 * status object. snapshot reads the sticky battery broadcast, classifies the active network
 * through classifyConnectivity and calls readThermal, whose thermal headroom is cached in static
 * fields shared by every caller. readThermal synchronizes on the class so the cached value and its
 * timestamp change together. A missing broadcast or system service yields -1, JSON null or
 * "offline" instead of an exception.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONObject;

public final class DeviceHealth {
    /**
     * Cached headroom and the elapsedRealtime millisecond time it was last requested; -1 marks
     * "never read", which forces the first call to read.
     */
    private static double lastHeadroom = Double.NaN; private static long headroomReadAt=-1L;
    /**
     * batteryC is degrees Celsius or NaN, status is the PowerManager thermal status or -1, and
     * headroom is NaN when unknown.
     */
    public record ThermalReading(double batteryC,int status,double headroom){}
    private DeviceHealth() {}
    /**
     * The battery extra is in tenths of a degree, so 312 becomes 31.2; zero or missing gives NaN.
     * Status needs Android Q and headroom needs R. The timestamp is set before getThermalHeadroom,
     * so a call that throws is not retried for ten seconds, and its exception clears the cache to
     * NaN. Example: read at 5000 ms, a call at 12000 returns the cached value (7000 < 10000), and
     * a call at 15000 reads again.
     */
    public static synchronized ThermalReading readThermal(Context context){Intent battery=context.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));int tenth=battery==null?-1:battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-1);double batteryC=tenth>0?tenth/10.0:Double.NaN;PowerManager power=context.getSystemService(PowerManager.class);int status=-1;try{if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&power!=null)status=power.getCurrentThermalStatus();long now=SystemClock.elapsedRealtime();/* thermal headroom is re-read at most every 10 seconds */if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R&&power!=null&&(headroomReadAt<0||now-headroomReadAt>=10000)){headroomReadAt=now;lastHeadroom=power.getThermalHeadroom(0);}}catch(RuntimeException e){lastHeadroom=Double.NaN;}return new ThermalReading(batteryC,status,lastHeadroom);}
    /**
     * battery_percent scales level by scale, e.g. level 45 of 50 gives round(90.0) = 90; a
     * non-positive scale gives -1. charging is true only for the charging or full status.
     * Bluetooth transport is passed as "other" and so reports "wifi". A NaN headroom is written as
     * JSON null because JSONObject rejects non-finite doubles.
     */
    public static JSONObject snapshot(Context context,boolean monitoring,boolean cameraReady)throws Exception{Intent battery=context.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));int level=battery==null?-1:battery.getIntExtra(BatteryManager.EXTRA_LEVEL,-1),scale=battery==null?100:battery.getIntExtra(BatteryManager.EXTRA_SCALE,100),batteryStatus=battery==null?-1:battery.getIntExtra(BatteryManager.EXTRA_STATUS,-1),tenth=battery==null?-1:battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,-1);boolean plugged=batteryStatus==BatteryManager.BATTERY_STATUS_CHARGING||batteryStatus==BatteryManager.BATTERY_STATUS_FULL;ConnectivityManager manager=context.getSystemService(ConnectivityManager.class);Network network=manager==null?null:manager.getActiveNetwork();NetworkCapabilities capabilities=network==null||manager==null?null:manager.getNetworkCapabilities(network);String connectivity=classifyConnectivity(capabilities!=null,capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),capabilities!=null&&capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));ThermalReading thermal=readThermal(context);AudioManager audio=context.getSystemService(AudioManager.class);return new JSONObject().put("battery_percent",scale<=0?-1:Math.round(100f*level/scale)).put("charging",plugged).put("battery_temperature_c",tenth<0?JSONObject.NULL:tenth/10.0).put("thermal_state",thermal.status()).put("thermal_headroom",Double.isFinite(thermal.headroom())?thermal.headroom():JSONObject.NULL).put("connectivity",connectivity).put("storage_available_bytes",Environment.getDataDirectory().getUsableSpace()).put("alarm_volume",audio==null?-1:audio.getStreamVolume(AudioManager.STREAM_ALARM)).put("alarm_volume_max",audio==null?-1:audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)).put("media_volume", audio==null?-1:audio.getStreamVolume(AudioManager.STREAM_MUSIC)).put("media_volume_max", audio==null?-1:audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).put("monitoring",monitoring).put("camera_ready",cameraReady).put("device_model",Build.MANUFACTURER+" "+Build.MODEL).put("android_sdk",Build.VERSION.SDK_INT);}
    /**
     * The checks run in order, so wifi plus cellular reports "wifi", and an active network with
     * none of the three transports reports "connected".
     */
    static String classifyConnectivity(boolean active,boolean wifi,boolean cellular,boolean other){if(!active)return"offline";if(wifi||other)return"wifi";if(cellular)return"mobile";return"connected";}
}
