/*
 * Wraps a browser URL as an AlertItem whose alert data is a LambadaWebBrowserAlert built from it,
 * with an empty recipient set, and keeps the URL for callers.
 */
package alerts;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.LambadaWebBrowserAlert;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;

import java.util.HashSet;

import decision.AlertItem;

@SuppressWarnings({"AssignmentOrReturnOfField", "StoredField"})
public class WebBrowserAlertItem extends AlertItem {

  @NonNull public final LambadaSocialBrowserUrl webUrl;

  public WebBrowserAlertItem(@NonNull LambadaSocialBrowserUrl webUrl) {
    // The recipient set is always empty for web alerts.
    super(new LambadaWebBrowserAlert(webUrl), new HashSet<>());
    this.webUrl = webUrl;
  }
}
