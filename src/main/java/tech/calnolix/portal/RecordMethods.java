/*
 * Builds record hash codes and text: hash mixes the value array's hash with the class hash, and
 * recordToString pairs semicolon-separated names with values by position, as in Name[a=1, b=2], or
 * Name[] when no names are given.
 */
package tech.calnolix.portal;

import java.util.Arrays;

/**
 * Calcul de hashCode et de toString pour les records.
 */
public final class RecordMethods {
    public static int hash(Class klass, Object[] values) {
        return Arrays.hashCode(values) * 31 + klass.hashCode();
    }

    public static String recordToString(Object[] values, Class klass, String fieldNames) {
        var list = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
        var line = new StringBuilder();
        line.append(klass.getSimpleName()).append("[");
        for (var i = 0; i < list.length; i++) {
            line.append(list[i]).append("=").append(values[i]);
            if (i != list.length - 1) {
                line.append(", ");
            }
        }
        line.append("]");
        return line.toString();
    }
}
