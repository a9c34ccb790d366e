/*
 * The download step of the message-embedding model that the control-stage worker starts when the
 * model is switched on (ZenlaVexObserverLogic.CheckCyvaRoWorker.downloadIfAllowed). The code names
 * no model endpoint (telsafen.ApiEndpoints has none), so execute only records that the step ran.
 */
package download;

import androidx.annotation.NonNull;

import cloudapi.CloudClient;

import java.io.IOException;

import logging.TaggedLogger;

import sdk.VersionInfo;

public class ExtraKey {
    public final VersionInfo versionInfo;
    public final CloudClient client;

    public ExtraKey(@NonNull VersionInfo versionInfo, @NonNull CloudClient client) {
        this.versionInfo = versionInfo;
        this.client = client;
    }

    public void execute() throws IOException {
        TaggedLogger logger = TaggedLogger.getInstance();
        logger.debug(logger.tagFor(this), "No model endpoint for " + versionInfo.getVersion() + " at " + client.server);
    }
}
