// Stand-in for Minecraft's CompoundTag: named string, byte, int and compound values, printed as SNBT.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    // Values are String, Byte, Integer or CompoundTag.
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putByte(String key, byte value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    void put(String key, Object value) {
        values.put(key, value);
    }

    /** The string under key, or "" when there is none. */
    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    /** The number (byte or int) under key, or 0 when there is none. */
    public int getInt(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    /** SNBT, e.g. {id:"minecraft:diamond",Count:5}; bytes get a "b" suffix. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(isPlainKey(e.getKey()) ? e.getKey() : quote(e.getKey())).append(':');
            Object v = e.getValue();
            if (v instanceof String s) {
                sb.append(quote(s));
            } else if (v instanceof Byte b) {
                sb.append(b).append('b');
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }

    static boolean isPlainKey(String key) {
        if (key.isEmpty()) {
            return false;
        }
        for (char c : key.toCharArray()) {
            if (!isPlainChar(c)) {
                return false;
            }
        }
        return true;
    }

    static boolean isPlainChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
