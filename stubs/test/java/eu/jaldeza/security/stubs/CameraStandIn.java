/* Stand-in for the phone's camera hardware under Robolectric, whose camera2 shadows open a camera
 * but never deliver an image. addCamera lists a camera in CameraManager (YUV 320x240 frames, JPEG
 * 640x480 stills); show sets the upright scene in front of the lenses. Its session shadow exposes
 * the scene into each ImageReader surface a request targets, in that reader's format: a repeating
 * request streams at 30 fps, a capture gives one still. The sensor image is the scene turned by the
 * camera's SENSOR_ORIENTATION (as a real sensor delivers it), a JPEG is that image turned by the
 * request's JPEG_ORIENTATION. Its image shadow hands a reader's newest exposure out as the Image's
 * planes (YUV_420_888 I420 or the JPEG bytes) with the sensor timestamp. hold() makes a camera that
 * another client holds: opening it reports ERROR_CAMERA_IN_USE. List the three shadows in @Config. */
package eu.jaldeza.security.stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class CameraStandIn {
    private static final long FRAME_NS = 33_333_333L;
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "camera-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong SENSOR_CLOCK = new AtomicLong();
    private static final Map<ImageReader, Exposure> NEWEST = Collections.synchronizedMap(new WeakHashMap<>());
    private static volatile Scene scene = new Scene(new int[] {0xFF000000}, 1, 1);

    private record Scene(int[] pixels, int width, int height) {}

    private record Exposure(ByteBuffer[] planes, int[] rowStrides, long timestampNs) {}

    private CameraStandIn() {}

    public static void addCamera(String id, int lensFacing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics set = Shadow.extract(characteristics);
        set.set(CameraCharacteristics.LENS_FACING, lensFacing);
        set.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        set.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 15), new Range<>(15, 30), new Range<>(30, 30)});
        StreamConfiguration[] outputs = {
                new StreamConfiguration(0x22 /* implementation defined */, 320, 240, false),
                new StreamConfiguration(ImageFormat.YUV_420_888, 320, 240, false),
                new StreamConfiguration(0x21 /* BLOB, i.e. JPEG */, 640, 480, false)};
        StreamConfigurationDuration[] none = {};
        set.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
                outputs, none, none, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, false));
        manager().addCamera(id, characteristics);
    }

    /** Another client holds (or releases) the cameras: opening one reports ERROR_CAMERA_IN_USE. */
    public static void hold(boolean held) { manager().held = held; }

    /** How many times the app asked to open a camera. */
    public static int opens() { return manager().opens; }

    /** The upright view in front of the lenses. */
    public static void show(Bitmap view) {
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        view.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        scene = new Scene(pixels, view.getWidth(), view.getHeight());
    }

    private static Manager manager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
    }

    /** The scene turned clockwise by degrees, sampled to width x height. */
    private static int[] view(int width, int height, int degrees) {
        Scene shown = scene;
        boolean turned = degrees == 90 || degrees == 270;
        int uprightWidth = turned ? height : width;
        int uprightHeight = turned ? width : height;
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int ux = switch (degrees) { case 90 -> y; case 180 -> uprightWidth - 1 - x; case 270 -> uprightWidth - 1 - y; default -> x; };
                int uy = switch (degrees) { case 90 -> uprightHeight - 1 - x; case 180 -> uprightHeight - 1 - y; case 270 -> x; default -> y; };
                out[y * width + x] = shown.pixels[(uy * shown.height / uprightHeight) * shown.width
                        + ux * shown.width / uprightWidth];
            }
        }
        return out;
    }

    /** One exposure into every ImageReader surface the request targets. */
    private static void expose(CaptureRequest request, int sensorOrientation) {
        long timestamp = SENSOR_CLOCK.addAndGet(FRAME_NS);
        for (Surface surface : request.getTargets()) {
            ImageReader reader = ReflectionHelpers.getField(ReflectionHelpers.getField(surface, "this$0"), "imageReader");
            int width = reader.getWidth();
            int height = reader.getHeight();
            Exposure exposure;
            if (reader.getImageFormat() == ImageFormat.JPEG) {
                Integer jpegOrientation = request.get(CaptureRequest.JPEG_ORIENTATION);
                int turn = jpegOrientation == null ? 0 : jpegOrientation;
                boolean turned = turn == 90 || turn == 270;
                int jpegWidth = turned ? height : width;
                int jpegHeight = turned ? width : height;
                int[] pixels = view(jpegWidth, jpegHeight, (turn - sensorOrientation + 360) % 360);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                Bitmap.createBitmap(pixels, jpegWidth, jpegHeight, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                exposure = new Exposure(new ByteBuffer[] {ByteBuffer.wrap(jpeg.toByteArray())}, new int[] {0}, timestamp);
            } else {
                int[] pixels = view(width, height, (360 - sensorOrientation) % 360);
                byte[] yPlane = new byte[width * height];
                byte[] uPlane = new byte[(width / 2) * (height / 2)];
                byte[] vPlane = new byte[uPlane.length];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int p = pixels[y * width + x];
                        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                        yPlane[y * width + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                        if (x % 2 == 0 && y % 2 == 0 && x / 2 < width / 2 && y / 2 < height / 2) {
                            int c = (y / 2) * (width / 2) + x / 2;
                            uPlane[c] = (byte) Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
                            vPlane[c] = (byte) Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
                        }
                    }
                }
                exposure = new Exposure(
                        new ByteBuffer[] {ByteBuffer.wrap(yPlane), ByteBuffer.wrap(uPlane), ByteBuffer.wrap(vPlane)},
                        new int[] {width, width / 2, width / 2}, timestamp);
            }
            NEWEST.put(reader, exposure);
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
        }
    }

    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {
        volatile boolean held;
        volatile int opens;

        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
            opens++;
            if (!held) return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
            return super.openCameraDeviceUserAsync(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice camera) { callback.onError(camera, ERROR_CAMERA_IN_USE); }
                @Override public void onDisconnected(CameraDevice camera) { callback.onDisconnected(camera); }
                @Override public void onError(CameraDevice camera, int error) { callback.onError(camera, error); }
            }, executor, uid, oomScoreOffset, rotationOverride);
        }
    }

    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;
        private ScheduledFuture<?> stream;

        private int sensorOrientation() {
            CameraDevice device = ReflectionHelpers.getField(session, "mDeviceImpl");
            CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
            try {
                return cameras.getCameraCharacteristics(device.getId()).get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (CameraAccessException error) {
                throw new IllegalStateException(error);
            }
        }

        @Implementation
        @Override
        protected synchronized int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
            int orientation = sensorOrientation();
            if (stream != null) stream.cancel(false);
            stream = SENSOR.scheduleAtFixedRate(() -> expose(request, orientation), 0, FRAME_NS, TimeUnit.NANOSECONDS);
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            int orientation = sensorOrientation();
            SENSOR.execute(() -> expose(request, orientation));
            return super.capture(request, callback, handler);
        }

        @Implementation
        @Override
        protected void close() {
            synchronized (this) {
                if (stream != null) stream.cancel(false);
                stream = null;
            }
            super.close();
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;
        private Exposure exposure;

        /** Called as the reader hands this image out: it carries the reader's newest exposure. */
        @Override
        public void setTimeStamp(long count) {
            exposure = NEWEST.get((ImageReader) ReflectionHelpers.getField(image, "this$0"));
            super.setTimeStamp(exposure == null ? count : exposure.timestampNs);
        }

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, exposure.planes.length);
            for (int i = 0; i < exposure.planes.length; i++) {
                Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                        ClassParameter.from(image.getClass(), image),
                        ClassParameter.from(int.class, exposure.rowStrides[i]),
                        ClassParameter.from(int.class, 1),
                        ClassParameter.from(ByteBuffer.class, exposure.planes[i].duplicate())));
            }
            return planes;
        }
    }
}
