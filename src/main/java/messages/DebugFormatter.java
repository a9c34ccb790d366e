/*
 * Renders a message for logs as its class name and its public fields, e.g.
 * "ConnectEvent{event=new_device, invalid=false, ...}".
 */
package messages;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class DebugFormatter {

    private DebugFormatter() {
    }

    public static String toDebugString(Object message) {
        StringBuilder out = new StringBuilder(message.getClass().getSimpleName()).append('{');
        boolean first = true;
        for (Field field : message.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            if (!first) {
                out.append(", ");
            }
            first = false;
            try {
                out.append(field.getName()).append('=').append(field.get(message));
            } catch (IllegalAccessException e) {
                out.append(field.getName()).append("=?");
            }
        }
        return out.append('}').toString();
    }
}
