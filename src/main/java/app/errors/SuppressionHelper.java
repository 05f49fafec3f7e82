/*
 * Attaches one Throwable to another as suppressed through reflection rather than a direct call.
 * The Method is looked up once, when the nested ThrowableMethods class is first touched, and is
 * cached in static fields that addSuppressedSafely only reads. Any failure, such as a null
 * argument or an exception from Method.invoke, is rethrown unchanged through sneakyThrow instead
 * of being wrapped.
 */
package app.errors;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.internal.PlatformImplementations;

import java.lang.reflect.Method;

public class SuppressionHelper {
  /**
   * Tries to add `exception` to the suppressed exception of the `cause`. No-op when suppressed
   * exceptions are not available in the current platform.
   */
  public void addSuppressedSafely(Throwable cause, Throwable exception) {
    try {
      Intrinsics.checkNotNullParameter(cause, "cause");
      Intrinsics.checkNotNullParameter(exception, "exception");
      Method suppressedExceptionsAdder = ThrowableMethods.addSuppressedMethod;
      if (suppressedExceptionsAdder != null) {
        suppressedExceptionsAdder.invoke(cause, exception);
      }
    } catch (Throwable thrown) {
      // The declared return lets this read as a throw statement; sneakyThrow itself always throws,
      // so nothing is ever returned.
      throw sneakyThrow(thrown);
    }
  }

  public PlatformImplementations createPlatformImpl() {
      return new PlatformImplementations();
  }

  // rethrows the reflection failure unchanged without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final class ThrowableMethods {

    public static final ThrowableMethods INSTANCE = new ThrowableMethods();
    public static final Method addSuppressedMethod;
    public static final Method getSuppressedMethod;

    static {
      Method[] throwableMethods = Throwable.class.getMethods();
      Intrinsics.checkNotNullExpressionValue(throwableMethods, "throwableMethods");
      Method adder = null;
      // Only an addSuppressed taking exactly one Throwable parameter is accepted; singleOrNull
      // yields null for zero or several parameters.
      for (Method it : throwableMethods) {
        if (Intrinsics.areEqual(it.getName(), "addSuppressed")) {
          Class[] parameterTypes = it.getParameterTypes();
          Intrinsics.checkNotNullExpressionValue(parameterTypes, "it.parameterTypes");
          if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
            adder = it;
            break;
          }
        }
      }

      addSuppressedMethod = adder;
      Method getter = null;
      // getSuppressed is matched by name alone, and the first match found is taken.
      for (Method it : throwableMethods) {
        if (Intrinsics.areEqual(it.getName(), "getSuppressed")) {
          getter = it;
          break;
        }
      }

      getSuppressedMethod = getter;
    }
  }
}
