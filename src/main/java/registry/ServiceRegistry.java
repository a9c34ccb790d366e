/*
 * The app's services that are running in the foreground, registered when they are ready and
 * unregistered when they stop, so that others can tell whether one runs.
 */
package registry;

import android.app.Service;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ServiceRegistry {
    public static ServiceRegistry instance;

    public final Set<Service> services = new CopyOnWriteArraySet<>();

    public static synchronized ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    public void register(@NonNull Service service) {
        services.add(service);
    }

    public void unregister(@NonNull Service service) {
        services.remove(service);
    }

    public boolean isRunning(@NonNull Class<? extends Service> serviceClass) {
        for (Service service : services) {
            if (serviceClass.isInstance(service)) return true;
        }
        return false;
    }
}
