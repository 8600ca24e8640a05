package proxy;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Utils for creating a proxy object for a given interface.
 */
public abstract class ProxyUtils
{

  private static final String DEBUG_SUFFIX = ":dev";
  private static final String ENG_BUILD = "eng";
  private static final String USERDEBUG_BUILD = "userdebug";

  /**
   * Forwards each proxy call to target. The interface method is looked up again in the target's
   * class loader, so the interface may be loaded separately from the implementation.
   */
  private static class DelegatingInvocationHandler implements InvocationHandler
  {
    private final Object target;

    public DelegatingInvocationHandler(Object target)
    {
      this.target = target;
    }

    @Override
    public Object invoke(Object unusedProxy, Method method, Object[] args) throws Throwable
    {
      final ClassLoader classLoader = this.target.getClass().getClassLoader();
      try
      {
        // A null args array, as passed for no-argument methods, is accepted by Method.invoke.
        return resolveMethod(method, classLoader).invoke(this.target, args);
      } catch (InvocationTargetException e)
      {
        // Rethrows the target's own exception instead of the reflection wrapper.
        throw e.getTargetException();
      } catch (ReflectiveOperationException e)
      {
        // Lookup and access failures become unchecked, so they do not reach the caller as
        // UndeclaredThrowableException.
        throw new RuntimeException("Reflection failed for method " + method, e);
      }
    }
  }

  /**
   * Creates an interface proxy.
   * Stops the proxy from creation if the handler is null.
   *
   * @param type    The interface class.
   * @param handler The handler for the proxy.
   * @param <T>     The interface type.
   * @return the proxy object or null if null handler provided.
   */
  public static <T> T newProxy(Class<T> type, InvocationHandler handler) {
    if (handler == null) {
      return null;
    }
    // The proxy class is defined in ProxyUtils's loader, so type must be visible from that loader.
    return type.cast(Proxy.newProxyInstance(ProxyUtils.class.getClassLoader(),
            new Class<?>[] { type }, handler));
  }

  /**
   * Returns whether or not the named flag is enabled. Includes debug flags in the check if run
   * in a debuggable build.
   *
   * @param names The list of names to check.
   * @param name  The flag name to check.
   * @return whether or not the named flag is enabled.
   */
  public static boolean isFlagEnabled(Collection<String> names, String name) {
    // With names {"foo:dev"}, "foo" counts as enabled only on eng or userdebug builds; with
    // {"foo"} it is enabled on every build.
    return names.contains(name) || (isDebugBuild() && names.contains(name + DEBUG_SUFFIX));
  }

  /**
   * Creates an {@link InvocationHandler} that resolves the method for the passed object.
   * Delegate the call to the object based on the method name.
   * <p>
   * The handler looks up method by name and arguments
   * and delegate the call to the method.
   *
   * @param target Original object to be delegated.
   * @return the InvocationHandler if not null otherwise null
   */
  public static InvocationHandler newDelegatingHandler(Object target) {
    if (target == null) {
      return null;
    }
    return new DelegatingInvocationHandler(target);
  }


  /**
   * Returns a reference to the method by looking it up with the name and the provided class loader.
   *
   * @param method      Interface method reference.
   * @param classLoader The class loader for the method lookup.
   * @return the method reference.
   */
  public static Method resolveMethod(Method method, ClassLoader classLoader)
          throws ClassNotFoundException, NoSuchMethodException {
    // The class is initialized on load. getDeclaredMethod finds only methods declared on that
    // exact class, not inherited ones.
    final Class<?> resolvedClass =
            Class.forName(method.getDeclaringClass().getName(), true, classLoader);
    Class<?>[] methodParameterTypes = method.getParameterTypes();
    return resolvedClass.getDeclaredMethod(
            method.getName(), methodParameterTypes);
  }

  /**
   * Returns true if running on a debuggable build.
   */
  private static boolean isDebugBuild() {
    String buildType = Build.TYPE;
    // Any other build type, such as "user", counts as non-debug.
    return ENG_BUILD.equals(buildType) || USERDEBUG_BUILD.equals(buildType);
  }
}
