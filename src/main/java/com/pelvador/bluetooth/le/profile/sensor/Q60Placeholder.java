/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.pelvador.bluetooth.le.profile.sensor;

public class Q60Placeholder {
}
