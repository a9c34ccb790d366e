// Stand-in for androidx.autofill's inline.v1.InlineSuggestionUi (AAR, not on the class path): builds the
// framework Slice that an inline autofill suggestion shows, from its title, start icon, content
// description and attribution intent.
package androidx.autofill.inline.v1;

import android.app.PendingIntent;
import android.app.slice.Slice;
import android.app.slice.SliceSpec;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.util.Collections;

public final class InlineSuggestionUi {
    private static final Uri SLICE_URI = Uri.parse("inline.slice");
    private static final SliceSpec SLICE_SPEC = new SliceSpec("androidx.autofill.inline.ui.version:v1", 1);

    private InlineSuggestionUi() {
    }

    public static Content.Builder newContentBuilder(PendingIntent attributionIntent) {
        return new Content.Builder(attributionIntent);
    }

    public static final class Content {
        private final Slice slice;

        Content(Slice slice) {
            this.slice = slice;
        }

        public Slice getSlice() {
            return slice;
        }

        public static final class Builder {
            private final PendingIntent attributionIntent;
            private CharSequence contentDescription;
            private Icon startIcon;
            private CharSequence title;

            Builder(PendingIntent attributionIntent) {
                this.attributionIntent = attributionIntent;
            }

            public Builder setContentDescription(CharSequence contentDescription) {
                this.contentDescription = contentDescription;
                return this;
            }

            public Builder setStartIcon(Icon startIcon) {
                this.startIcon = startIcon;
                return this;
            }

            public Builder setTitle(CharSequence title) {
                this.title = title;
                return this;
            }

            public Content build() {
                Slice.Builder builder = new Slice.Builder(SLICE_URI, SLICE_SPEC);
                if (startIcon != null) {
                    builder.addIcon(startIcon, null, Collections.singletonList("inline_start_icon"));
                }
                if (title != null) {
                    builder.addText(title, null, Collections.singletonList("inline_title"));
                }
                if (contentDescription != null) {
                    builder.addText(contentDescription, null, Collections.singletonList("inline_content_description"));
                }
                builder.addAction(attributionIntent, new Slice.Builder(builder).addHints(Collections.singletonList("inline_attribution")).build(), null);
                return new Content(builder.build());
            }
        }
    }
}
