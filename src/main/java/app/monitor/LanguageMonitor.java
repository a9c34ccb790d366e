/*
 * Tracks the device language and dispatches LMB_GLOBAL_LANGUAGE_CHANGED events that carry the old
 * and new values. onStart loads the last saved language from its own preferences file, reports the
 * current device language once, then registers a LanguageListener with the language manager. Later
 * callbacks go through setLanguageIfChanged, which dispatches and persists only when the value
 * differs. saveLanguage keeps currentLanguage and the stored copy in step, so prefs must be set by
 * onStart before any save.
 */
package app.monitor;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.AppContext;
import app.LanguageChangeListener;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import reporting.ErrorReporter2;
import logging.TaggedLogger;

import java.util.Arrays;
import java.util.HashSet;

public class LanguageMonitor extends AbstractNotificationListener
{
	public final ErrorReporter2 crashLogger = ErrorReporter2.getInstance();
	public final TaggedLogger logger = TaggedLogger.getInstance();

	public SharedPreferences prefs;

	public String currentLanguage;

	public LanguageListener listener;

	public static LanguageMonitor instance;

	public LanguageMonitor()
	{
		super(new HashSet<>(Arrays.asList(EventType.LMB_GLOBAL_LANGUAGE_CHANGED)));
	}

	@NonNull
	public static synchronized LanguageMonitor getInstance()
	{
		if(instance == null)
		{
			instance = new LanguageMonitor();
		}

		return instance;
	}

	@Override
	public void disableCreate()
	{
		super.disableCreate();
	}


	public final void setLanguageIfChanged(String newLanguage)
	{
		// newLanguage must not be null, because equals is called on it. A null currentLanguage
		// always counts as a change.
		if(!newLanguage.equals(this.currentLanguage))
		{
			dispatch(new AppEvent(EventType.LMB_GLOBAL_LANGUAGE_CHANGED, null, true).put(EventField.STRING_OLD_VALUE, this.currentLanguage).put(EventField.STRING_NEW_VALUE, newLanguage));
			saveLanguage(newLanguage);
		}
	}

	public final void applyDeviceLanguage(AppContext ctx)
	{
		String language = ctx.getLanguage();

		// The event is dispatched even when the device language equals the saved one, so every
		// start reports the language once; only the save is conditional.
		dispatch(new AppEvent(EventType.LMB_GLOBAL_LANGUAGE_CHANGED, null, true).put(EventField.STRING_OLD_VALUE, this.currentLanguage).put(EventField.STRING_NEW_VALUE, language));

		if(this.currentLanguage == null || !this.currentLanguage.equals(language))
		{
			saveLanguage(language);
		}
	}

	public final String getSavedLanguage()
	{
		if(prefs != null)
		{
			return prefs.getString("device_language", null);
		}

		return null;
	}

	public final void saveLanguage(String language)
	{
		currentLanguage = language;
		// prefs is null until onStart runs, so calling this earlier throws; apply() queues the
		// write without blocking.
		prefs.edit().putString("device_language", currentLanguage).apply();
	}

	@Override
	public void onDestroy(AppContext ctx)
	{
		try
		{
			ctx.getLanguageManager().removeListener(listener);
		}
		catch(Exception e)
		{
			crashLogger.report(e);
		}

		listener = null;
	}

	@Override
	public void onCreate(AppContext ctx)
	{
		prefs = ctx.getPreferences("LAMBADA_DEVICE_LANGUAGE_SHARED_PREFERENCES");

		currentLanguage = getSavedLanguage();
		// The listener is created before applyDeviceLanguage, so if that throws, addCallback is
		// skipped while listener stays set; onStop then attempts a removal and reports any
		// failure.
		listener = new LanguageListener();

		try
		{
			applyDeviceLanguage(ctx);
			ctx.getLanguageManager().addListener(listener);
		}
		catch(Exception e)
		{
			crashLogger.report(e);
		}
	}

	public class LanguageListener implements LanguageChangeListener
	{
		@Override
		public void onLanguageChanged(String lang)
		{
			setLanguageIfChanged(lang);
		}
	}
}
