package com.lenovo.homecloudpad.twonky;

import com.pv.twonky.mediacontrol.RendererContext;
import com.pv.twonky.mediacontrol.ServerContext;

/**
 * The picture a device row shows beside its name. The rows show an icon only when this is an
 * image URL; the library's device metadata here names none, so rows keep their stock icon.
 */
public class IconUtils {

    public static Object getIcon(ServerContext context, int size) {
        return null;
    }

    public static Object getIcon(RendererContext context, int size, boolean local) {
        return null;
    }
}
