/*
 * One CS key: its id, and where its bytes go in the firmware image.
 */
package com.gallavik.lightstick.wannaone.OTAU;

public class CskeyItem {
    public String name;
    public int id;
    public int offset;
    public int length;
    public byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        // Sized to length up front, so callers can copy into it directly.
        this.value = new byte[length];
    }
}
