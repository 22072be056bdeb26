/*
 * Stand-in for the device's GL context: getGL() hands out a GL10 that draws nothing, gives fresh
 * names to glGen* calls and records every call in EGLImpl.calls.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
	private static final AtomicInteger names = new AtomicInteger(1);
	private final GL gl;

	public EGLContextImpl(long handle) {
		gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
						if (method.getDeclaringClass() == Object.class) {
							return method.invoke(this, args);
						}
						final StringBuilder call = new StringBuilder(method.getName());
						if (args != null) {
							for (Object arg : args) {
								call.append(' ').append(arg instanceof Number ? arg : "_");
							}
						}
						EGLImpl.calls.add(call.toString());
						if (method.getName().startsWith("glGen") && args[1] instanceof int[]) {
							for (int i = 0; i < (Integer) args[0]; i++) {
								((int[]) args[1])[(Integer) args[2] + i] = names.getAndIncrement();
							}
						}
						// Int results such as glGetError always come back 0 and glGetString gives
						// null here, while the real GL returns the driver's values.
						return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
					}
				});
	}

	@Override
	public GL getGL() {
		return gl;
	}
}
