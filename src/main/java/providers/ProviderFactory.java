/*
 * The accessibility event sources of the detection and the event types they produce. The one
 * source here reports each change of the app in the foreground (LMB_ACC_FOREGROUND_CHANGE).
 */
package providers;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventType;
import app.filter.BaseFilter;

public final class ProviderFactory {
    private ProviderFactory() {
    }

    /** Reports the package that came to the foreground, once per change. */
    public static class ForegroundChangeFilter extends BaseFilter {
        private String current;

        public ForegroundChangeFilter() {
            super(EventType.LMB_ACC_FOREGROUND_CHANGE);
        }

        @Override
        public synchronized void onPackageChanged(@NonNull Sink sink, @NonNull String packageName) {
            if (!packageName.equals(current)) {
                current = packageName;
                sink.dispatch(new AppEvent(EventType.LMB_ACC_FOREGROUND_CHANGE, packageName));
            }
        }
    }

    @NonNull
    public static List<BaseFilter> createProviders(@NonNull AppContext context) {
        List<BaseFilter> providers = new ArrayList<>();
        providers.add(new ForegroundChangeFilter());
        return providers;
    }

    @NonNull
    public static Set<EventType> getEventTypes(@NonNull AppContext context) {
        Set<EventType> types = new HashSet<>();
        for (BaseFilter provider : createProviders(context)) {
            types.add(provider.getOwner());
        }
        return types;
    }
}
