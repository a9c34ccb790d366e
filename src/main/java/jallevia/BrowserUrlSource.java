/*
 * Base type for accessibility event detectors that produce browser URL results.
 */
package jallevia;

import app.accessibility.EventDetector;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;

public abstract class BrowserUrlSource implements EventDetector<LambadaSocialBrowserUrl> {
}
