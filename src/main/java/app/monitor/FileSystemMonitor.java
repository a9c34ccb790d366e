/*
 * Watches external storage through FileSystemHelper and turns file events whose extension and
 * event type are both in the active sets into LMB_FS_SDCARD events. These carry the mount point,
 * path, extension, foreground package and type. Incoming events pass through
 * FileSystemEventHandler's queue before processFileEvent handles them. Type 800 on an APK-like
 * extension is always recorded in lastApkEvent, whatever the filters say. The active sets start
 * from static defaults and are replaced by ControlStageConfig values in refreshWatchedPaths. The
 * synchronized started flag keeps start and stop calls to the helper alternating.
 */
package app.monitor;

import android.Manifest;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import boot.BaseWorkQueue;
import control.ControlStageConfig;
import reporting.ErrorReporter2;
import filesystem.FileSystemEvent;
import filesystem.FileSystemHelper;
import filesystem.FileSystemListener;
import foreground.ForegroundMonitor;
import time.ElapsedTimestamp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileSystemMonitor extends AbstractNotificationListener implements FileSystemListener
{
	public final AppContext eventSource;
	public final ErrorReporter2 crashLogger;
	public final ControlStageConfig settingsSource;
	public final ForegroundMonitor foregroundSource;

	public static String[] watchedStoragePermissions;

	static
	{
		// The storage permission passed to the base class depends on the platform level:
		// READ_EXTERNAL_STORAGE below API 30, MANAGE_EXTERNAL_STORAGE from 30 on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
		{
			watchedStoragePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
		}
		else
		{
			watchedStoragePermissions = new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE};
		}
	}

	public Pair<String, Long> lastApkEvent = null;
	public String mountPoint;
	public final FileSystemEventHandler eventHandler;
	public boolean started = false;
	public int startCount = 0;
	public int stopCount = 0;

	@NonNull
	public Set<String> activeExtensions;

	@NonNull
	public Set<Integer> activeEventTypes;

	public static final Set<Integer> monitoredEventTypes;

	public static final Set<String> apkExtensions;

	public static final Set<String> monitoredExtensions;

	static
	{
		monitoredEventTypes = new HashSet<>(FileSystemListener.DEFAULT_EVENT_TYPES);
		monitoredEventTypes.add(800);

		apkExtensions = new HashSet<>(Arrays.asList(".apk", ".apks", ".xapk", ".apkm", ".aab"));

		monitoredExtensions = new HashSet<>(Arrays.asList(".exe", ".dex", ".part", ".so"));
		// APK extensions are part of the default filter, on top of the other monitored extensions.
		monitoredExtensions.addAll(apkExtensions);
	}

	public static FileSystemMonitor instance;

	public FileSystemMonitor(@NonNull AppContext eventSource, @NonNull ErrorReporter2 crashLogger, @NonNull ControlStageConfig settingsSource, @NonNull ForegroundMonitor foregroundSource)
	{
		super(new HashSet<>(Collections.singletonList(EventType.LMB_FS_SDCARD)), watchedStoragePermissions);

		this.eventSource = eventSource;
		this.crashLogger = crashLogger;
		this.settingsSource = settingsSource;
		this.foregroundSource = foregroundSource;

		eventHandler = new FileSystemEventHandler();

		// The static default sets themselves are assigned, not copies; refreshWatchedPaths
		// replaces these references rather than mutating them.
		activeExtensions = monitoredExtensions;
		activeEventTypes = monitoredEventTypes;

		setEnabledForced();
	}

	@NonNull
	public static synchronized FileSystemMonitor getInstance()
	{
		if(instance == null)
		{
			AppContext eventSource = AppContext.requireInstance();

			instance = new FileSystemMonitor(eventSource, ErrorReporter2.getInstance(), ControlStageConfig.getInstance(eventSource), ForegroundMonitor.getInstance());
		}

		return instance;
	}

	@Override
	public void disableCreate()
	{
		// Does not call super; here this hook only re-reads the configured filters.
		refreshWatchedPaths(eventSource);
	}

	public final synchronized void refreshWatchedPaths(@NonNull AppContext context)
	{
		try
		{
			Set<String> sample = settingsSource.getFsMonitoredExtensions();
			Set<Integer> sampleIds = settingsSource.getFsMonitoredEventTypes();

			// A null from configuration keeps the current set, so missing settings never clear a
			// filter.
			if(sample == null)
			{
				sample = activeExtensions;
			}

			if(sampleIds == null)
			{
				sampleIds = activeEventTypes;
			}

			// Set.equals compares contents, so an equal set returned as a new object does not
			// restart watching; a config of {".apk"} against the defaults does.
			boolean changed = !activeExtensions.equals(sample);

			if(!activeEventTypes.equals(sampleIds))
			{
				changed = true;
			}

			activeExtensions = sample;
			activeEventTypes = sampleIds;

			if(changed)
			{
				// restartWatching returns unless started, so during onStart the new sets are only
				// stored and startIfNeeded then starts with them.
				restartWatching(context);
			}
		}
		catch(Exception e)
		{
			crashLogger.report(e);
		}
	}

	public AppEvent newEventBuilder(@NonNull EventType eventType)
	{
		return new AppEvent(eventType, null);
	}

	public void startWatching(@NonNull AppContext context)
	{
		FileSystemHelper.startMonitoring(this, context);
	}

	public void stopWatching()
	{
		FileSystemHelper.stopMonitoring(this);
	}

	public String getCurrentMountPoint()
	{
		return FileSystemHelper.getMountPoint();
	}

	public Pair<String, Long> getLastApkEvent()
	{
		return lastApkEvent;
	}

	@NonNull
	@Override
	public Set<Integer> getMonitoredEventTypes()
	{
		// Returns a fresh copy that always includes 800, and the extension getter always adds the
		// APK extensions, even when configuration leaves them out.
		Set<Integer> dataset = new HashSet<>(activeEventTypes);
		dataset.add(800);

		return dataset;
	}

	@NonNull
	@Override
	public Set<String> getMonitoredFileExtensions()
	{
		Set<String> dataset = new HashSet<>(activeExtensions);
		dataset.addAll(apkExtensions);

		return dataset;
	}

	public AppEvent processFileEvent(FileSystemEvent evt)
	{
		int eventType = evt.getType();
		// Matching is exact HashSet lookup against entries like ".apk", so the extension must
		// include the dot and match case.
		String filename = evt.getExtension();

		if(eventType == 800)
		{
			if(apkExtensions.contains(filename))
			{
				ElapsedTimestamp now = new ElapsedTimestamp();
				lastApkEvent = new Pair<>(evt.getPath(), now.getMillis());
			}
		}

		// Both filters must match. Example: a type 800 event on ".apk" while configuration
		// excludes ".apk" still updates lastApkEvent, but dispatches nothing and returns null.
		if(activeExtensions.contains(filename) && activeEventTypes.contains(eventType))
		{
			String foreground = foregroundSource.getForegroundPackage();

			AppEvent event = newEventBuilder(EventType.LMB_FS_SDCARD);

			event.put(EventField.STRING_MOUNT_POINT, mountPoint).put(EventField.STRING_FILE_PATH, evt.getPath()).put(EventField.STRING_FILE_EXTENSION, filename).put(EventField.STRING_FOREGROUND_PACKAGE, foreground).put(EventField.INTEGER_FILE_EVENT, eventType);

			dispatch(event);

			return event;
		}

		return null;
	}

	public final synchronized void restartWatching(@NonNull AppContext context)
	{
		if(!started)
		{
			return;
		}

		stopIfRunning();

		startIfNeeded(context);
	}

	public final synchronized void startIfNeeded(@NonNull AppContext context)
	{
		if(started)
		{
			return;
		}

		startWatching(context);

		startCount++;
		// The mount point is captured once per start and reused in every event until the next
		// restart.
		mountPoint = this.getCurrentMountPoint();

		started = true;
	}

	public final synchronized void stopIfRunning()
	{
		if(!started)
		{
			return;
		}

		this.stopWatching();

		stopCount++;

		started = false;
	}

	@Override
	public void onDestroy(AppContext context)
	{
		this.stopIfRunning();

		eventHandler.shutdown();
	}

	@Override
	public void onCreate(AppContext context)
	{
		try
		{
			this.refreshWatchedPaths(context);
			this.startIfNeeded(context);
		}
		catch(Exception e)
		{
			crashLogger.report(e);
		}
	}

	@Override
	public void onFileSystemEvent(FileSystemEvent evt)
	{
		// Only enqueues; processFileEvent runs later from eventHandler.processItem.
		this.eventHandler.enqueue(evt);
	}

	public class FileSystemEventHandler extends BaseWorkQueue<FileSystemEvent>
	{
		public FileSystemEventHandler()
		{
			super(null, "FileSystemEventProcessor", false, 30000, 30);
		}

		@Override
		public void processItem(AppContext ctx, FileSystemEvent item)
		{
			FileSystemMonitor.this.processFileEvent(item);
		}
	}
}
