/*
 * Glide transformation that hands back the resource it is given, shared as one stateless instance.
 * get() casts that instance to the caller's type, and updateDiskCacheKey adds nothing, so cache
 * keys are unaffected.
 */
package app.transform;

import android.content.Context;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;

import com.bumptech.glide.load.engine.Resource;

/**
 * A {@link Transformation} that returns the given resource unchanged.
 */

public final class UnitTransformation<T> implements Transformation<T> {

  private static final Transformation<?> INSTANCE = new UnitTransformation<>();

  private UnitTransformation() {}

  public static <T> UnitTransformation<T> get() {
    // The cast holds for any T because the instance keeps no state and transform returns its
    // argument untouched.
    return (UnitTransformation<T>) INSTANCE;
  }

  @Override
  public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
    return resource;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }
}
