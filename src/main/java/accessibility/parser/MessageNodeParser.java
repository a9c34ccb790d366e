/*
 * WhatsApp message parser: the base parser's text-node search, with each node wrapped as a
 * WhatsAppNode, and a node cache of the default size.
 */
package accessibility.parser;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.AppContext;
import app.accessibility2.MessageNode;
import app.accessibility2.NodeCache;
import app.accessibility2.WhatsAppNode;
import cyvaro.ZenlaVexConfig;
import logging.TaggedLogger;

import parsing.BaseMessageParser;

public class MessageNodeParser extends BaseMessageParser {

    public MessageNodeParser() {
        this(TaggedLogger.getInstance(), AppContext.requireInstance(), ZenlaVexConfig.getInstance(AppContext.requireInstance()));
    }

    public MessageNodeParser(@NonNull TaggedLogger logger, @NonNull AppContext appContext, @NonNull ZenlaVexConfig zenlaVexConfig) {
        super(logger, appContext, zenlaVexConfig, new NodeCache());
    }

    @NonNull
    @Override
    public MessageNode wrapNode(@NonNull AccessibilityNodeInfo nodeInfo) {
        return new WhatsAppNode(context, nodeInfo, config.getNodeSettings());
    }
}
