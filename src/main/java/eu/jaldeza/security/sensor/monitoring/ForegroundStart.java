/*
 * Enters the foreground through Launcher and Host callbacks, so the decisions run without real
 * services. startOrRefuse launches only when the permitted mask is nonzero. enterThenStart calls
 * enterOrStop, which tries the permitted mask and then the mask without location. On failure it
 * shows a state, satisfies the start with a placeholder type where one applies, and stops the
 * host. Work runs only after a successful entry.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.content.pm.ServiceInfo;
import android.os.Build;

/** Keeps foreground-service lifecycle transactions independent from Android components and permissions. */
final class ForegroundStart {
    static final String PERMISSION_REQUIRED = "Microphone or camera permission required"; static final int NO_SAFE_TYPE=-1;
    interface Launcher {void recordState(String state);void startForegroundService();}
    interface Host {void startForeground(int type);void removeForeground();void stop();void showState(String state);}
    private ForegroundStart() {}
    /**
     * Below Android 14 returns 0. On 14 and later it returns the short-service type if requested,
     * otherwise NO_SAFE_TYPE, so no placeholder start is made.
     */
    static int placeholderType(int sdk,int requested){if(sdk<Build.VERSION_CODES.UPSIDE_DOWN_CAKE)return 0;return (requested&ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)!=0?ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE:NO_SAFE_TYPE;}
    static boolean mayStart(int requested,boolean microphoneGranted,boolean cameraGranted){return ForegroundServiceTypes.forMonitoring(requested,microphoneGranted,cameraGranted)!=0;}
    static boolean startOrRefuse(int requested,boolean microphoneGranted,boolean cameraGranted,Launcher launcher){if(!mayStart(requested,microphoneGranted,cameraGranted)){launcher.recordState(PERMISSION_REQUIRED);return false;}launcher.startForegroundService();return true;}
    /**
     * The retry runs only when dropping location changes the mask and leaves a type:
     * CAMERA|LOCATION failing retries with CAMERA, while CAMERA alone failing returns false.
     */
    static boolean tryEnter(int requested,boolean microphoneGranted,boolean cameraGranted,Host host){int safe=ForegroundServiceTypes.forMonitoring(requested,microphoneGranted,cameraGranted);if(safe==0)return false;try{host.startForeground(safe);return true;}catch(RuntimeException error){int fallback=safe&~ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;if(fallback==safe||fallback==0)return false;try{host.startForeground(fallback);return true;}catch(RuntimeException fallbackError){return false;}}}
    static boolean enterOrStop(int sdk,int requested,boolean microphoneGranted,boolean cameraGranted,Host host){if(tryEnter(requested,microphoneGranted,cameraGranted,host))return true;host.showState(PERMISSION_REQUIRED);keepPromiseAndStop(sdk,requested,host);return false;}
    /**
     * Placeholder failures are swallowed so host.stop always runs.
     */
    static void keepPromiseAndStop(int sdk,int requested,Host host){int placeholder=placeholderType(sdk,requested);if(placeholder!=NO_SAFE_TYPE){try{host.startForeground(placeholder);host.removeForeground();}catch(RuntimeException ignored){}}host.stop();}
    static boolean enterThenStart(int sdk,int requested,boolean microphoneGranted,boolean cameraGranted,Host host,Runnable startForegroundWork){if(!enterOrStop(sdk,requested,microphoneGranted,cameraGranted,host))return false;startForegroundWork.run();return true;}
}
