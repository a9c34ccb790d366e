/*
 * Represents one detected alert: it stamps its creation time on the elapsed-realtime clock, draws
 * a random UUID, wraps the ad url as a LambadaSocialAdUrl, and carries a keyword plus optional
 * texts and metadata. Subclasses react to accessibility events. isSameAs decides whether a newly
 * built alert describes an existing one, and mergeFrom then copies the existing alert's identity,
 * timing and any missing fields into the new one. setFinished stamps the end time that getDuration
 * and toJson report. equals and hashCode skip uuid, times and browserUrl.
 */
package model;

import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialAdUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;
import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AlertEvent {
    @NonNull
    public final String eventType;
    /**
     * A flag indicating whether this alert is finished
     */
    public boolean finished = false;
    /**
     * The moment this alert was created, as given by {@link SystemClock#elapsedRealtime()}
     */
    public long startTime;
    /**
     * This is zero until setFinished(true) stores the clock value, and setFinished(false) resets
     * it to zero.
     */
    public long endTime;
    /**
     * A unique identifier for this alert
     */
    @NonNull
    public UUID uuid;
    /**
     * The ad url of this alert
     */
    public LambadaSocialAdUrl adUrl;
    /**
     * The browser url of this alert
     */
    public LambadaSocialBrowserUrl browserUrl;
    /**
     * The keyword of this alert
     */
    @NonNull
    public final Keyword entity;
    /**
     * The button related to this alert
     */
    public String button;
    /**
     * A text preview of the alert
     */
    public String textPreview;
    /**
     * The description text of the alert
     */
    public String textDescription;
    /**
     * Metadata related to this alert
     */
    public AlertMeta content;

    /**
     * startTime and uuid are taken here, so two alerts built from identical data still differ in
     * both. browserUrl starts as null and is set later through setBrowserUrl.
     */
    public AlertEvent(@NonNull final String ePackageName, final String pAdUrl, @NonNull final Keyword pKeyword, final String pButton, final String pTextPreview, final String pTextDescription, final AlertMeta pContent) {
        startTime = SystemClock.elapsedRealtime();
        uuid = UUID.randomUUID();

        eventType = ePackageName;
        // A null url string leaves adUrl null; any other string is wrapped together with a
        // reference to this alert.
        adUrl = pAdUrl != null ? new LambadaSocialAdUrl(this, pAdUrl) : null;
        entity = pKeyword;
        button = pButton;
        textPreview = pTextPreview;
        textDescription = pTextDescription;
        content = pContent;
    }

    public abstract void onAccessibilityEvent(@NonNull final AccessibilityEvent pEvent);

    /**
     * Copies the state of another <code>AlertEvent</code> into this instance and fills in the
     * fields this instance is missing
     *
     * @param pSource The origin event
     */
    public void mergeFrom(@NonNull final AlertEvent pSource) {
        // Identity and timing always come from the source, so the merged alert keeps the earlier
        // alert's uuid and start time.
        uuid = pSource.uuid;
        startTime = pSource.startTime;
        finished = pSource.finished;
        endTime = pSource.endTime;

        // The enabled flag can only be raised: an enabled source keyword enables this one, and a
        // disabled one leaves it unchanged.
        if (pSource.entity.isEnabled()) {
            entity.setEnabled(true);
        }

        // For the remaining fields this instance's non-null value wins, and the source only fills
        // the gaps.
        button = button == null ? pSource.button : button;
        adUrl = adUrl == null ? pSource.adUrl : adUrl;
        browserUrl = browserUrl == null ? pSource.browserUrl : browserUrl;
        textPreview = textPreview == null ? pSource.textPreview : textPreview;
        textDescription = textDescription == null ? pSource.textDescription : textDescription;

        // When both alerts carry metadata, AlertMeta.merge keeps this instance's non-empty strings
        // and takes the rest from the source.
        if (content == null) {
            content = pSource.content;
        } else if (pSource.content != null) {
            content = AlertMeta.merge(content, pSource.content);
        }
    }

    public LambadaSocialBrowserUrl getBrowserUrl() {
        return browserUrl;
    }

    public String getButton() {
        return button;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Counts the matching leading characters, so "abcX" and "abcYZ" give 3. pFirst must not be
     * longer than pSecond, or charAt on pSecond runs past its end when pFirst matches that far.
     * isTextDifferent always passes the shorter text first.
     */
    public final int commonPrefixLength(@NonNull final String pFirst, @NonNull final String pSecond) {
        var result = 0;

        while (result < pFirst.length() && pFirst.charAt(result) == pSecond.charAt(result)) {
            ++result;
        }

        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares eventType, adUrl, entity, button, both texts and content, with null matching
        // only null; uuid, times, finished and browserUrl are left out, as in hashCode.
        if (!(o instanceof AlertEvent)) return false;
        final var alertEvent = (AlertEvent) o;

        if (!eventType.equals(alertEvent.eventType)) return false;
        if (adUrl == null) {
            if (alertEvent.adUrl != null) return false;
        } else if (!adUrl.equals(alertEvent.adUrl)) return false;
        if (!entity.equals(alertEvent.entity)) return false;
        if (button == null) {
            if (alertEvent.button != null) return false;
        } else if (!button.equals(alertEvent.button)) return false;
        if (textPreview == null) {
            if (alertEvent.textPreview != null) return false;
        } else if (!textPreview.equals(alertEvent.textPreview)) return false;
        if (textDescription == null) {
            if (alertEvent.textDescription != null) return false;
        } else if (!textDescription.equals(alertEvent.textDescription)) return false;
        if (content == null) {
            //noinspection RedundantIfStatement
            if (alertEvent.content != null) return false;
        } else if (!content.equals(alertEvent.content)) return false;

        return true;
    }

    public AlertMeta getContent() {
        return content;
    }

    /**
     * An unfinished alert reports zero. One that started at 3000 ms and finished at 5200 ms gives
     * 2200.
     */
    public long getDuration() {
        return finished ? endTime - startTime : 0;
    }

    public String getTextDescription() {
        return textDescription;
    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals, in the same order, with multiplier 31 and null counting
        // as 0, so equal alerts hash alike.
        var result = eventType.hashCode() * 31;
        result = ((result + (adUrl != null ? adUrl.hashCode() : 0)) * 31 + entity.hashCode()) * 31;
        result = (result + (button != null ? button.hashCode() : 0)) * 31;
        result = (result + (textPreview != null ? textPreview.hashCode() : 0)) * 31;
        result = (result + (textDescription != null ? textDescription.hashCode() : 0)) * 31;
        return result + (content != null ? content.hashCode() : 0);
    }

    /**
     * Gets the keyword of this alert event
     *
     * @return The keyword of this alert event
     */
    @NonNull
    public Keyword getEntity() {
        return entity;
    }

    /**
     * Gets event type for this object
     *
     * @return The event type
     */
    @NonNull
    public String getEventType() {
        return eventType;
    }

    public String getTextPreview() {
        return textPreview;
    }

    /**
     * Retrieves the ad url associated with this alert. This shall not be confused with
     * the {@link #getBrowserUrl()} result of the same instance.
     *
     * @return The ad url associated with this alert.
     */
    public LambadaSocialAdUrl getAdUrl() {
        return adUrl;
    }

    @NonNull
    public Set<LambadaUrl> getUrls() {
        // Builds a new set on each call and skips null urls, so it holds zero, one or two entries.
        final Set<LambadaUrl> urls = new HashSet<>();

        if (adUrl != null) urls.add(adUrl);
        if (browserUrl != null) urls.add(browserUrl);

        return urls;
    }

    /**
     * Retrieves this alert identifier
     *
     * @return This alert identifier
     */
    @NonNull
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Checks whether the given alert describes the same event as this one
     *
     * @param pEvent The alert to be tested
     * @return Whether these two alerts describe the same event
     */
    public boolean isSameAs(final AlertEvent pEvent) {
        // A matching uuid settles the question at once, even if the content differs. Otherwise the
        // type and the keyword must match exactly.
        if (pEvent == null) return false;
        if (getUuid().equals(pEvent.getUuid())) return true;
        if (!eventType.equals(pEvent.eventType)) return false;
        if (!entity.equals(pEvent.entity)) return false;
        // The ad url is compared only when both alerts have one, so a url missing on either side
        // does not separate them.
        if (adUrl != null && pEvent.adUrl != null) {
            if (!adUrl.equals(pEvent.adUrl)) return false;
        }
        // Previews must match exactly when both are present, while descriptions get the
        // prefix-based tolerance.
        if (isTextDifferent(textPreview, pEvent.textPreview, true)) return false;
        //noinspection RedundantIfStatement
        if (isTextDifferent(textDescription, pEvent.textDescription, false)) return false;

        return true;
    }

    /**
     * Checks if two pieces of text are different enough to be treated as different.
     * Missing text is never considered different.
     *
     * @param pStart  The left-hand text
     * @param pEnd    The right-hand text
     * @param pStrict If the equality should be exact
     * @return If the two pieces of text should be considered different
     */
    public final boolean isTextDifferent(final String pStart, final String pEnd, final boolean pStrict) {
        // If either text is null the result stays false, so missing text never separates two
        // alerts.
        var result = false;

        if (pStart != null && pEnd != null) {
            if (pStart.equals(pEnd)) {
                result = false;
            } else if (pStrict) {
                result = true;
            } else {
                final int commonDiff;
                final int maxLength;

                // The ratio is the shared prefix over the shorter length. "abcdefgh" against
                // "abcdefgXYZ" gives 7/8 = 0.875, so they are not different. "hello world" against
                // "hello there" gives 6/11 ≈ 0.55, so they are different. If the shorter text is
                // empty the division is 0/0, the NaN comparison is false, and the texts count as
                // the same.
                if (pStart.length() < pEnd.length()) {
                    maxLength = pStart.length();
                    commonDiff = commonPrefixLength(pStart, pEnd);

                } else {
                    maxLength = pEnd.length();
                    commonDiff = commonPrefixLength(pEnd, pStart);
                }

                result = (float) commonDiff / maxLength < .75f;
            }
        }

        return result;
    }

    public void setBrowserUrl(final LambadaSocialBrowserUrl pBrowserUrl) {
        browserUrl = pBrowserUrl;
    }

    /**
     * Each true call stamps endTime again with the current clock, and false clears it so that
     * getDuration returns 0.
     */
    public void setFinished(final boolean pFinished) {
        finished = pFinished;

        if (finished) {
            endTime = SystemClock.elapsedRealtime();
        } else {
            endTime = 0;
        }
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        final var json = new JSONObject();

        json.put("uuid", getUuid().toString());
        // org.json removes a key when put receives null, so missing urls, button or texts are left
        // out of the object rather than written as null.
        json.put("url_p", getAdUrl() != null ? getAdUrl().getUrl() : null);
        final LambadaUrl url = getBrowserUrl();
        json.put("url", url != null ? url.getUrl() : null);
        // dt is 0 for an alert that has not finished.
        json.put("dt", getDuration());
        final var entity = getEntity();
        json.put("entity", entity.getWord());
        json.put("entity_v", entity.isEnabled());
        json.put("button", getButton());
        json.put("text_p", getTextPreview());
        json.put("text_d", getTextDescription());

        final var content = getContent();

        // Metadata is nested as its own object under cnt, and only when it is present.
        if (content != null) {
            json.put("cnt", content.toJson());
        }

        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }

    public boolean isFinished() {
        return finished;
    }
}
