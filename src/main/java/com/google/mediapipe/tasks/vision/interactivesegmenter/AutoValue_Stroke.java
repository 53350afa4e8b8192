/*
 * Holds an immutable brush stroke: a BrushMode, a list of NormalizedKeypoint points and a
 * completed flag, with equality, hashing and text form over all three. The Builder takes the three
 * values in any order. Its build() fails unless each one was set, then passes them to the private
 * constructor.
 */
package com.google.mediapipe.tasks.vision.interactivesegmenter;

import com.google.common.collect.ImmutableList;
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;

import java.util.List;

final class AutoValue_Stroke extends Stroke {

  private final Stroke.BrushMode brushMode;

  /**
   * Built by ImmutableList.copyOf in the builder, so later changes to the caller's list cannot
   * reach the stroke.
   */
  private final ImmutableList<NormalizedKeypoint> points;

  private final boolean completed;

  private AutoValue_Stroke(
      Stroke.BrushMode brushMode,
      ImmutableList<NormalizedKeypoint> points,
      boolean completed) {
    this.brushMode = brushMode;
    this.points = points;
    this.completed = completed;
  }

  @Override
  public Stroke.BrushMode brushMode() {
    return brushMode;
  }

  @Override
  public ImmutableList<NormalizedKeypoint> points() {
    return points;
  }

  @Override
  public boolean completed() {
    return completed;
  }

  @Override
  public String toString() {
    return "Stroke{"
        + "brushMode=" + brushMode + ", "
        + "points=" + points + ", "
        + "completed=" + completed
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Stroke) {
      Stroke that = (Stroke) o;
      // List equality depends on order, so the same points in a different order give strokes that
      // are not equal.
      return this.brushMode.equals(that.brushMode())
          && this.points.equals(that.points())
          && this.completed == that.completed();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= brushMode.hashCode();
    h$ *= 1000003;
    h$ ^= points.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    h$ ^= completed ? 1231 : 1237;
    return h$;
  }

  static final class Builder extends Stroke.Builder {
    private Stroke.BrushMode brushMode;
    private ImmutableList<NormalizedKeypoint> points;
    /**
     * Boxed so that null can mean "never set"; a primitive would default to false and hide a
     * missing setCompleted call.
     */
    private Boolean completed;
    Builder() {
    }
    @Override
    public Stroke.Builder setBrushMode(Stroke.BrushMode brushMode) {
      if (brushMode == null) {
        throw new NullPointerException("Null brushMode");
      }
      this.brushMode = brushMode;
      return this;
    }
    @Override
    public Stroke.Builder setPoints(List<NormalizedKeypoint> points) {
      // ImmutableList.copyOf rejects a null list or null elements with NullPointerException, so
      // that input fails here rather than at build time.
      this.points = ImmutableList.copyOf(points);
      return this;
    }
    @Override
    public Stroke.Builder setCompleted(boolean completed) {
      this.completed = completed;
      return this;
    }
    @Override
    public Stroke build() {
      // Example: if only setBrushMode was called, missing becomes " points completed" and the
      // message reads "Missing required properties: points completed".
      String missing = "";
      if (this.brushMode == null) {
        missing += " brushMode";
      }
      if (this.points == null) {
        missing += " points";
      }
      if (this.completed == null) {
        missing += " completed";
      }
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_Stroke(
          this.brushMode,
          this.points,
          this.completed);
    }
  }

}
