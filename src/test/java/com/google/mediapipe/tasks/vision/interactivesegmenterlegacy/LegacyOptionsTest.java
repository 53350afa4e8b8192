package com.google.mediapipe.tasks.vision.interactivesegmenterlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.google.mediapipe.tasks.core.BaseOptions;

import org.junit.Test;

public class LegacyOptionsTest {
    @Test
    public void maskFlagsMustBeSetAndListenersDefaultEmpty() {
        BaseOptions base = BaseOptions.builder().setModelAssetPath("m.tflite").build();
        IllegalStateException missing = assertThrows(IllegalStateException.class, () ->
                new AutoValue_InteractiveSegmenterLegacy_InteractiveSegmenterLegacyOptions.Builder()
                        .setBaseOptions(base).autoBuild());
        assertEquals("Missing required properties: outputConfidenceMasks outputCategoryMask", missing.getMessage());
        InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions options =
                new AutoValue_InteractiveSegmenterLegacy_InteractiveSegmenterLegacyOptions.Builder()
                        .setBaseOptions(base).setOutputConfidenceMasks(true).setOutputCategoryMask(false).autoBuild();
        assertFalse(options.resultListener().isPresent());
        assertFalse(options.errorListener().isPresent());
    }
}
