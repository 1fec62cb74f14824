/*
 * Opens or reads bundled resources through a lazily created shared instance. Every name maps to
 * /res/<name>.png whatever type is passed; readBytes gives null when the loader is disabled, the
 * resource is missing or reading fails.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceLoader {
    private static ResourceLoader instance;
    public boolean disabled = false;

    public static final ResourceLoader get() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    public final InputStream openStream(int type, String name) {
        String path = resourcePath(type, name);
        DebugLog.log(path);
        // A path starting with / is looked up from the classpath root; a missing resource gives
        // null, which is returned as is.
        return path.getClass().getResourceAsStream(path);
    }

    public final byte[] readBytes(int type, String name) {
        if (disabled) {
            return null;
        }
        String path = resourcePath(type, name);
        try {
            // Returning null for a missing resource keeps it apart from a read failure only in the
            // log.
            InputStream is = path.getClass().getResourceAsStream(path);
            if (is == null) {
                return null;
            }
            // The stream is read to its end, as available() may give less than the whole size and
            // one read call may return fewer bytes.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = is.read(buf, 0, buf.length)) != -1) {
                data.write(buf, 0, n);
            }
            is.close();
            return data.toByteArray();
        } catch (Exception ex) {
            // The failing path is logged and null is returned, so callers must handle null.
            System.out.println((new StringBuffer()).append("loadRes error:")
                    .append(path).toString());
            return null;
        }
    }

    public static final String resourcePath(int type, String name) {
        StringBuffer buf;
		// type does not affect the result: ui_exit becomes /res/ui_exit.png.
		buf = new StringBuffer("/res/");
		buf.append(name).append(".png");
		return buf.toString();
    }
}
