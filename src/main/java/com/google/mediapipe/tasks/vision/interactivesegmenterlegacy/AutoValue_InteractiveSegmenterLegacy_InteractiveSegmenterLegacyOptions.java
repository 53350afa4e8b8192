/*
 * Holds immutable settings for the legacy interactive segmenter: a BaseOptions, two flags for
 * outputting confidence masks and a category mask, and optional result and error listeners. The
 * Builder keeps the two flags boxed so that an unset one can be detected, while the listeners
 * start as Optional.empty(). autoBuild() checks the three required settings and then hands all
 * five to the private constructor. The accessors are package-private, so code outside this package
 * cannot read these values through them.
 */
package com.google.mediapipe.tasks.vision.interactivesegmenterlegacy;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult;

import java.util.Optional;

final class AutoValue_InteractiveSegmenterLegacy_InteractiveSegmenterLegacyOptions extends InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions {

  private final BaseOptions baseOptions;

  private final boolean outputConfidenceMasks;

  private final boolean outputCategoryMask;

  /**
   * Never null: the builder starts each listener field as Optional.empty(), and the setters wrap
   * the listener with Optional.of before storing it.
   */
  private final Optional<OutputHandler.ResultListener<ImageSegmenterResult, MPImage>> resultListener;

  private final Optional<ErrorListener> errorListener;

  private AutoValue_InteractiveSegmenterLegacy_InteractiveSegmenterLegacyOptions(
      BaseOptions baseOptions,
      boolean outputConfidenceMasks,
      boolean outputCategoryMask,
      Optional<OutputHandler.ResultListener<ImageSegmenterResult, MPImage>> resultListener,
      Optional<ErrorListener> errorListener) {
    this.baseOptions = baseOptions;
    this.outputConfidenceMasks = outputConfidenceMasks;
    this.outputCategoryMask = outputCategoryMask;
    this.resultListener = resultListener;
    this.errorListener = errorListener;
  }

  @Override
  BaseOptions baseOptions() {
    return baseOptions;
  }

  @Override
  boolean outputConfidenceMasks() {
    return outputConfidenceMasks;
  }

  @Override
  boolean outputCategoryMask() {
    return outputCategoryMask;
  }

  @Override
  Optional<OutputHandler.ResultListener<ImageSegmenterResult, MPImage>> resultListener() {
    return resultListener;
  }

  @Override
  Optional<ErrorListener> errorListener() {
    return errorListener;
  }

  @Override
  public String toString() {
    return "InteractiveSegmenterLegacyOptions{"
        + "baseOptions=" + baseOptions + ", "
        + "outputConfidenceMasks=" + outputConfidenceMasks + ", "
        + "outputCategoryMask=" + outputCategoryMask + ", "
        + "resultListener=" + resultListener + ", "
        + "errorListener=" + errorListener
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions) {
      InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions that = (InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions) o;
      return this.baseOptions.equals(that.baseOptions())
          && this.outputConfidenceMasks == that.outputConfidenceMasks()
          && this.outputCategoryMask == that.outputCategoryMask()
          && this.resultListener.equals(that.resultListener())
          && this.errorListener.equals(that.errorListener());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= baseOptions.hashCode();
    h$ *= 1000003;
    // Each property is mixed in after a multiply by 1000003, so the order of properties affects
    // the hash; the flags map to 1231 or 1237, as Boolean.hashCode does.
    h$ ^= outputConfidenceMasks ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= outputCategoryMask ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= resultListener.hashCode();
    h$ *= 1000003;
    h$ ^= errorListener.hashCode();
    return h$;
  }

  static final class Builder extends InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions.Builder {
    private BaseOptions baseOptions;
    /**
     * Boxed so that null marks a flag that was never set; autoBuild reports it as missing instead
     * of treating it as false.
     */
    private Boolean outputConfidenceMasks;
    private Boolean outputCategoryMask;
    /**
     * The listeners have defaults, so they are optional and autoBuild does not check them.
     */
    private Optional<OutputHandler.ResultListener<ImageSegmenterResult, MPImage>> resultListener = Optional.empty();
    private Optional<ErrorListener> errorListener = Optional.empty();
    Builder() {
    }
    @Override
    public InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions.Builder setBaseOptions(BaseOptions baseOptions) {
      if (baseOptions == null) {
        throw new NullPointerException("Null baseOptions");
      }
      this.baseOptions = baseOptions;
      return this;
    }
    @Override
    public InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions.Builder setOutputConfidenceMasks(boolean outputConfidenceMasks) {
      this.outputConfidenceMasks = outputConfidenceMasks;
      return this;
    }
    @Override
    public InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions.Builder setOutputCategoryMask(boolean outputCategoryMask) {
      this.outputCategoryMask = outputCategoryMask;
      return this;
    }
    @Override
    public InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions.Builder setResultListener(OutputHandler.ResultListener<ImageSegmenterResult, MPImage> resultListener) {
      // Optional.of throws NullPointerException on null, so passing a null listener fails here
      // instead of leaving the listener absent.
      this.resultListener = Optional.of(resultListener);
      return this;
    }
    @Override
    public InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions.Builder setErrorListener(ErrorListener errorListener) {
      this.errorListener = Optional.of(errorListener);
      return this;
    }
    @Override
    InteractiveSegmenterLegacy.InteractiveSegmenterLegacyOptions autoBuild() {
      String missing = "";
      if (this.baseOptions == null) {
        missing += " baseOptions";
      }
      if (this.outputConfidenceMasks == null) {
        missing += " outputConfidenceMasks";
      }
      if (this.outputCategoryMask == null) {
        missing += " outputCategoryMask";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The Boolean fields are unboxed into the constructor's primitive parameters; the checks
      // above ensure that neither is null at this point.
      return new AutoValue_InteractiveSegmenterLegacy_InteractiveSegmenterLegacyOptions(
          this.baseOptions,
          this.outputConfidenceMasks,
          this.outputCategoryMask,
          this.resultListener,
          this.errorListener);
    }
  }

}
