/*
 * Holds one immutable BaseOptions value behind the InteractiveSegmenterOptions type, with
 * value-based equality, hashing and text form. The nested Builder rejects a null value when it is
 * set, checks at build time that it was supplied, and only then calls the private constructor.
 */
package com.google.mediapipe.tasks.vision.interactivesegmenter;

import com.google.mediapipe.tasks.core.BaseOptions;

final class AutoValue_InteractiveSegmenterOptions extends InteractiveSegmenterOptions {

  private final BaseOptions baseOptions;

  private AutoValue_InteractiveSegmenterOptions(BaseOptions baseOptions) {
    this.baseOptions = baseOptions;
  }

  @Override
  public BaseOptions baseOptions() {
    return baseOptions;
  }

  @Override
  public String toString() {
    return "InteractiveSegmenterOptions{"
        + "baseOptions=" + baseOptions
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InteractiveSegmenterOptions) {
      InteractiveSegmenterOptions that = (InteractiveSegmenterOptions) o;
      // Compares through the other object's accessor, not its field, so any
      // InteractiveSegmenterOptions with an equal BaseOptions counts as equal.
      return this.baseOptions.equals(that.baseOptions());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    // Starts from 1 and multiplies before XOR-ing; with a single property the result is 1000003
    // XOR the BaseOptions hash.
    h$ *= 1000003;
    h$ ^= baseOptions.hashCode();
    return h$;
  }

  static final class Builder extends InteractiveSegmenterOptions.Builder {
    private BaseOptions baseOptions;
    Builder() {
    }
    @Override
    public InteractiveSegmenterOptions.Builder setBaseOptions(BaseOptions baseOptions) {
      if (baseOptions == null) {
        throw new NullPointerException("Null baseOptions");
      }
      this.baseOptions = baseOptions;
      return this;
    }
    @Override
    public InteractiveSegmenterOptions build() {
      // Collects the names of unset required properties; a non-empty result fails the build with
      // an IllegalStateException that lists them.
      String missing = "";
      if (this.baseOptions == null) {
        missing += " baseOptions";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_InteractiveSegmenterOptions(
          this.baseOptions);
    }
  }

}
