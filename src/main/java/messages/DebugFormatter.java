/*
 * Formats a message for the debug log as its class name and its public fields:
 * CommandRequest{commandName=lock, commandId=1, ...}.
 */
package messages;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class DebugFormatter {
    private DebugFormatter() {
    }

    public static String toDebugString(Object object) {
        if (object == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(object.getClass().getSimpleName()).append('{');
        boolean first = true;
        for (Field field : object.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (!first) {
                builder.append(", ");
            }
            first = false;
            try {
                builder.append(field.getName()).append('=').append(field.get(object));
            } catch (IllegalAccessException e) {
                builder.append(field.getName()).append("=?");
            }
        }
        return builder.append('}').toString();
    }
}
