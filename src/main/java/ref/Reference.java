/*
 * A reference to another record (an event or a stored item) by its id; toString gives the id.
 */
package ref;

import androidx.annotation.NonNull;

public final class Reference {
    public final String id;

    public Reference(@NonNull String id) {
        this.id = id;
    }

    @NonNull
    @Override
    public String toString() {
        return id;
    }
}
