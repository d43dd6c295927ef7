/*
 * Base for share parameter objects: a builder collects key/value pairs, the built object copies
 * that map once when it is constructed, subclasses read it back through typed getters, and
 * toString renders it for debugging.
 */
package com.pelvador.ilib.share.sns;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Constructional parameters wrapper. <br/>
 * {@link Builder} will be used to help (B)uild subclasses of this instance, which would keep subclasses in <b>immutable</b> states.
 */
abstract public class SnsParams<C extends SnsParams, B extends SnsParams.Builder> {

    @SuppressWarnings("WeakerAccess")
    protected Map<String, Object> params;

    /**
     * Only the map is copied, so later builder calls don't change this object, but values such as
     * lists are the same objects the builder holds.
     */
    SnsParams(Builder<C, B> builder) {
        params = new HashMap<>(builder.params);
    }

    /**
     * defVal is returned only when the key is absent, not when the key maps to null.
     */
    @SuppressWarnings("unchecked")
    <T> T getParam(String key, T defVal) {
        return params.containsKey(key) ? (T) params.get(key) : defVal;
    }

    /**
     * Debugging string describing content of this object
     */
    @Override
    public String toString() {
        final Iterator<Map.Entry<String, Object>> itr = params.entrySet().iterator();
        final StringBuilder str = new StringBuilder();
        // Starts as " {" to follow the class name, then is reused as the ", " separator between
        // entries; one caption "hi" gives SnsPhoto {"sns:caption": "hi"}. Entry order follows the
        // HashMap and is not fixed.
        String prefix = " {";

        str.append(getClass().getSimpleName());
        str.append(prefix);
        prefix = ", ";

        while (itr.hasNext()) {
            final Map.Entry<String, Object> e = itr.next();
            str.append('"').append(e.getKey()).append("\": ");

            final Object val = e.getValue();
            if (val instanceof String) {
                str.append('"').append(val).append('"');
            } else if (val instanceof Object[]) {
                str.append(Arrays.toString((Object[]) val));
            } else if (val instanceof Collection) {
                str.append(Arrays.toString(((Collection) val).toArray()));
            } else {
                str.append(val);
            }

            if (itr.hasNext()) {
                str.append(prefix);
            }
        }

        return str.append("}").toString();
    }

    public static abstract class Builder<C, B> {

        @SuppressWarnings("WeakerAccess")
        protected Map<String, Object> params = new HashMap<>();

        void putParam(String key, Object val) {
            // Null or empty keys and null values are dropped, so passing null to a setter leaves
            // any earlier value in place instead of clearing it.
            if (key != null && key.length() != 0 && val != null) {
                params.put(key, val);
            }
        }
    }
}
