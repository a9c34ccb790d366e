/*
 * Wraps a work UUID, its WorkSpec and its tag set into one value by passing all three to the
 * WorkInfoBase constructor, adding no state or behavior of its own.
 */
package app.work;

import androidx.annotation.NonNull;

import androidx.work.impl.model.WorkSpec;

import java.util.Set;
import java.util.UUID;

/**
 * Work entry identified by a {@link UUID}, with its {@link WorkSpec} and {@link Set} of tags.
 */

public class TaggedWorkInfo extends androidx.work.WorkRequest {

    /**
     * Creates a {@link TaggedWorkInfo}.
     *
     * @param id       The {@link UUID} to use
     * @param workSpec The {@link WorkSpec} associated with the {@link UUID}
     * @param tags     The {@link Set} of tags associated with that {@link UUID}
     */
    public TaggedWorkInfo(@NonNull UUID id,
                          @NonNull WorkSpec workSpec,
                          @NonNull Set<String> tags) {

        // All three arguments are passed through unchanged and in the same order.
        super(id, workSpec, tags);
    }

}
