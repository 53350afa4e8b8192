package com.google.mediapipe.tasks.vision.interactivesegmenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;
import com.google.mediapipe.tasks.core.BaseOptions;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AutoValueBuildersTest {
    @Test
    public void strokeNeedsEveryPropertyAndCopiesPoints() {
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> new AutoValue_Stroke.Builder().setBrushMode(Stroke.BrushMode.FOREGROUND).build());
        assertEquals("Missing required properties: points completed", missing.getMessage());
        List<NormalizedKeypoint> points = new ArrayList<>(List.of(new NormalizedKeypoint(0.1f, 0.2f)));
        Stroke stroke = new AutoValue_Stroke.Builder().setBrushMode(Stroke.BrushMode.FOREGROUND)
                .setPoints(points).setCompleted(false).build();
        points.clear();
        assertEquals(1, stroke.points().size());
        assertEquals(stroke, new AutoValue_Stroke.Builder().setBrushMode(Stroke.BrushMode.FOREGROUND)
                .setPoints(List.of(new NormalizedKeypoint(0.1f, 0.2f))).setCompleted(false).build());
    }

    @Test
    public void optionsNeedBaseOptions() {
        assertThrows(IllegalStateException.class, () -> new AutoValue_InteractiveSegmenterOptions.Builder().build());
        BaseOptions base = BaseOptions.builder().setModelAssetPath("m.tflite").build();
        assertEquals(base, new AutoValue_InteractiveSegmenterOptions.Builder().setBaseOptions(base).build().baseOptions());
    }
}
