/*
 * Stand-in for the GL driver (a device that can't be had here).
 *
 * A GL10 that records each call with its arguments, so that the drawing code runs and its
 * output can be read. It hands out texture names, and at each glDrawArrays it also records the
 * vertices and texture coordinates that the draw reads from the current pointers.
 */
package gldriver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL implements InvocationHandler {
    /** Every call, as "name(arg, ...)"; a draw is followed by "vertices [...]" and "texcoords [...]". */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);

    private int nextTexture = 1;
    private int vertexSize, texSize;
    private Buffer vertices, texcoords;

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; args != null && i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(text(args[i]));
        }
        calls.add(call.append(')').toString());
        if (name.equals("glGenTextures")) {
            int[] ids = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; i++) {
                ids[(Integer) args[2] + i] = nextTexture++;
            }
        } else if (name.equals("glVertexPointer")) {
            vertexSize = (Integer) args[0];
            vertices = (Buffer) args[3];
        } else if (name.equals("glTexCoordPointer")) {
            texSize = (Integer) args[0];
            texcoords = (Buffer) args[3];
        } else if (name.equals("glDisableClientState") && (Integer) args[0] == GL10.GL_TEXTURE_COORD_ARRAY) {
            texcoords = null;
        } else if (name.equals("glDrawArrays")) {
            int first = (Integer) args[1], count = (Integer) args[2];
            calls.add("vertices " + read(vertices, vertexSize * first, vertexSize * count));
            calls.add("texcoords " + read(texcoords, texSize * first, texSize * count));
        }
        Class<?> type = method.getReturnType();
        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
    }

    private static String read(Buffer buffer, int from, int count) {
        if (buffer == null) {
            return "null";
        }
        StringBuilder s = new StringBuilder("[");
        for (int i = from; i < from + count; i++) {
            s.append(i > from ? "," : "");
            if (buffer instanceof ShortBuffer) {
                s.append(((ShortBuffer) buffer).get(i));
            } else if (buffer instanceof FloatBuffer) {
                s.append(((FloatBuffer) buffer).get(i));
            } else {
                s.append(((IntBuffer) buffer).get(i));
            }
        }
        return s.append(']').toString();
    }

    private static String text(Object arg) {
        if (arg instanceof int[]) {
            return Arrays.toString((int[]) arg);
        } else if (arg instanceof float[]) {
            return Arrays.toString((float[]) arg);
        } else if (arg instanceof Buffer) {
            return "buffer";
        }
        return String.valueOf(arg);
    }

    /** The recorded calls whose text starts with prefix. */
    public List<String> find(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    found.add(call);
                }
            }
        }
        return found;
    }
}
