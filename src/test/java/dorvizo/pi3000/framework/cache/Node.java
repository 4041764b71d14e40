package dorvizo.pi3000.framework.cache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import dorvizo.pi3000.framework.platform.Platform;

/**
 * A platform node in this JVM: a class loader that defines the framework's classes (main and test)
 * itself, so static and per-loader singletons are the node's own, and that is the context class
 * loader while the node runs a call. Libraries (JGroups, ActiveMQ, H2, Jetty's JNDI) are shared.
 */
final class Node implements AutoCloseable {
	private final URLClassLoader loader;
	private final Class<?> side;

	/** p_side: a public class whose public static methods the node runs. */
	Node(Class<?> p_side) throws Exception {
		// The code sources of the main classes (Platform) and of the test classes (Node), so both
		// are defined again here.
		URL[] dirs = { Platform.class.getProtectionDomain().getCodeSource().getLocation(),
				Node.class.getProtectionDomain().getCodeSource().getLocation() };
		loader = new URLClassLoader(dirs, Node.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String p_name, boolean p_resolve) throws ClassNotFoundException {
				// Names outside "dorvizo." go to the parent, so libraries and shop.Part are
				// shared. Framework names are defined by this loader first.
				if (!p_name.startsWith("dorvizo."))
					return super.loadClass(p_name, p_resolve);
				// Holds the per-name lock and checks findLoadedClass first, so a class is never
				// defined twice.
				synchronized (getClassLoadingLock(p_name)) {
					Class<?> c = findLoadedClass(p_name);
					return c != null ? c : findClass(p_name);
				}
			}
		};
		// Loads the side again through this loader instead of using p_side, which belongs to the
		// test's loader.
		side = loader.loadClass(p_side.getName());
	}

	/** Runs the side's static method of that name in this node. */
	Object call(String p_method, Object... p_args) throws Throwable {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		// Set as the context loader so that lookups through it during the call find this node's
		// classes.
		t.setContextClassLoader(loader);
		try {
			// Matches by name and argument count only; the first match wins, so overloads with
			// equal counts would be ambiguous.
			for (Method m : side.getMethods())
				if (m.getName().equals(p_method) && m.getParameterCount() == p_args.length)
					return m.invoke(null, p_args);
			throw new NoSuchMethodException(p_method);
		} catch (InvocationTargetException e) {
			// Unwraps so that the caller sees the method's own exception.
			throw e.getCause();
		} finally {
			t.setContextClassLoader(old);
		}
	}

	/** Shuts the node's platform down, which stops its synchronizer. */
	@Override
	public void close() throws Exception {
		Thread t = Thread.currentThread();
		ClassLoader old = t.getContextClassLoader();
		t.setContextClassLoader(loader);
		try {
			// Reached by reflection, since the test's Platform class is not the node's Platform.
			Object platform = loader.loadClass(Platform.class.getName()).getMethod("getPlatform").invoke(null);
			platform.getClass().getMethod("shutdown").invoke(platform);
		} finally {
			t.setContextClassLoader(old);
			// Closed after the context loader is restored, even if shutdown throws.
			loader.close();
		}
	}
}
