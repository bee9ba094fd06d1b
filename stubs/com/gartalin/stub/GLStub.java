/*
 * Stand-in for the device's OpenGL ES 1.x driver, which Robolectric does not have: a GL10 / GL11
 * whose calls draw nothing and return zero, false or null, except glGenTextures, which hands out
 * fresh texture names as a driver does.
 */
package com.gartalin.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GLStub implements InvocationHandler {
	private int mNextName = 1;

	private GLStub() {
	}

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GLStub.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class }, new GLStub());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("glGenTextures")) {
			int n = (Integer) args[0];
			if (args[1] instanceof int[]) {
				for (int i = 0; i < n; i++) {
					((int[]) args[1])[(Integer) args[2] + i] = mNextName++;
				}
			} else {
				for (int i = 0; i < n; i++) {
					((IntBuffer) args[1]).put(mNextName++);
				}
			}
			return null;
		}
		if (name.equals("equals")) {
			return proxy == args[0];
		}
		if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		if (name.equals("toString")) {
			return "GLStub";
		}
		// Queries that fill an array or buffer, such as glGetIntegerv, leave it untouched here,
		// where a driver writes values such as GL_MAX_TEXTURE_SIZE into it.
		Class<?> type = method.getReturnType();
		if (type == boolean.class) {
			return false;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == float.class) {
			return 0f;
		}
		return null;
	}
}
