package com.lenovo.homecloudpad.twonky;

import java.util.List;
import java.util.Map;

/**
 * A screen that shows the device list ServerSelect or RendererSelect builds. Each row is a map
 * with "Name", "Bookmark", "Icon0" (a StockIcon) and "Icon".
 */
public interface ListUI {

    /** The state a device row shows. */
    public enum StockIcon {
        OFFLINE, ONLINE, WAKING_UP
    }

    public void setListData(List<Map<String, Object>> listData);
}
