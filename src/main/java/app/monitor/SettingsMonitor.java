/*
 * Reads four global settings (Bluetooth, airplane mode, USB mass storage, ADB) and dispatches the
 * matching LMB_DSTATE event with the integer value. watchedSettings, settingEvents and
 * lastSettingValues are parallel: index i of each belongs to the same setting. onStart reads and
 * reports every value on a new thread. Later disableCreate calls dispatch only values that differ
 * from the last seen ones.
 */
package app.monitor;

import android.content.ContentResolver;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import logging.TaggedLogger;

import java.util.Arrays;
import java.util.HashSet;

public class SettingsMonitor extends AbstractNotificationListener
{
	public static final String[] watchedSettings = {Settings.Global.BLUETOOTH_ON, Settings.Global.AIRPLANE_MODE_ON, Settings.Global.USB_MASS_STORAGE_ENABLED, Settings.Global.ADB_ENABLED};

	public static final EventType[] settingEvents = {EventType.LMB_DSTATE_BLUETOOTH, EventType.LMB_DSTATE_AIRPLANE_MODE, EventType.LMB_DSTATE_USB_MSTORAGE, EventType.LMB_DSTATE_ADB};

	public ContentResolver contentResolver;

	/**
	 * Starts as zeros and holds real values only after readInitialSettings; volatile covers the
	 * array reference, not its elements.
	 */
	public volatile int[] lastSettingValues = new int[watchedSettings.length + 1];
	public volatile boolean initialReadPending = true;

	public static SettingsMonitor instance;

	public final TaggedLogger logger = TaggedLogger.getInstance();

	public SettingsMonitor()
	{
		super(new HashSet<>(Arrays.asList(EventType.LMB_DSTATE_BLUETOOTH, EventType.LMB_DSTATE_AIRPLANE_MODE, EventType.LMB_DSTATE_USB_MSTORAGE, EventType.LMB_DSTATE_ADB)));

	}

	@NonNull
	public static synchronized SettingsMonitor getInstance()
	{
		if(instance == null)
		{
			instance = new SettingsMonitor();
		}

		return instance;
	}

	@Override
	public synchronized void disableCreate()
	{
		// Until the initial read completes, comparisons are skipped, so the zero-filled array
		// cannot produce false change events.
		if(initialReadPending)
		{
			return;
		}
		else
		{
			checkSettingChanges();
		}
	}

	public final void checkSettingChanges()
	{
		int val;

		for(int i=0; i<watchedSettings.length; i++)
		{
			if(!isActive())
			{
				return;
			}

			// getInt throws SettingNotFoundException for an absent setting, which skips only that
			// setting, so the ones after it are still checked this round.
			try
			{
				val = Settings.Global.getInt(contentResolver, watchedSettings[i]);
			}
			catch(Settings.SettingNotFoundException e)
			{
				continue;
			}

			if(lastSettingValues[i] != val)
			{
				lastSettingValues[i] = val;
				dispatch(new AppEvent(settingEvents[i], null).put(EventField.INTEGER_STATE, val));
			}
		}
	}

	public final void readInitialSettings()
	{
		for(int i=0; i<watchedSettings.length; i++)
		{
			if(!isActive())
			{
				return;
			}

			try
			{
				lastSettingValues[i] = Settings.Global.getInt(contentResolver, watchedSettings[i]);
			}
			catch(Settings.SettingNotFoundException e)
			{
				// a missing setting is skipped
				continue;
			}
			dispatch(new AppEvent(settingEvents[i], null, true).put(EventField.INTEGER_STATE, lastSettingValues[i]));
		}

		// The early isActive return skips this, so change checks then stay off.
		initialReadPending = false;
	}

	@Override
	public void onDestroy(AppContext ctx)
	{

	}

	@Override
	public synchronized void onCreate(AppContext ctx)
	{
		contentResolver = ctx.getContentResolver();

		// The initial read runs on its own thread, so onStart returns without waiting;
		// disableCreate calls before it finishes are ignored by the pending flag.
		new Thread()
		{
			@Override
			public void run()
			{
				SettingsMonitor.this.readInitialSettings();
			}
		}.start();
	}
}
