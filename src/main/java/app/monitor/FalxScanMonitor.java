/*
 * Receives scan results from FalxService through FalxScanListener and hands them to
 * FalxScanHandler's work queue. There each event whose c field is nonzero becomes an
 * LMB_FALX_INFECTED_SCAN event. Every such event also adds a ScanRecord (hash and elapsed time) to
 * a one-hour sliding window. When the window holds three or more records, an
 * LMB_FALX_MULTIPLE_INFECTED event is dispatched as well, with the count and the last three
 * hashes. onStart registers the listener with the service; onStop removes it and shuts the queue
 * down.
 */
package app.monitor;

import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import boot.AppSettings;
import boot.BaseWorkQueue;
import reporting.ErrorReporter2;
import logging.TaggedLogger;
import scan.FalxService;
import scan.FalxServiceListener;

import com.lantavia.antimalware.falx.FalxApkInfo;
import com.lantavia.antimalware.falx.events.FalxScanEvent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;

public class FalxScanMonitor extends AbstractNotificationListener
{
	/**
	 * Supplies the stored APK path of a tracked package, which decides the installed flag below.
	 */
	public final AppSettings scanHistoryStore = AppSettings.getInstance();

	public PackageManager packageManager;
	public FalxService falxService;

	public FalxScanListener falxListener;
	public final FalxScanHandler scanHandler;

	/**
	 * Kept in insertion order, so times are non-decreasing from head to tail, which pruneOldScans
	 * relies on.
	 */
	public final Queue<ScanRecord> recentScans;
	public final TaggedLogger logger = TaggedLogger.getInstance();

	public static FalxScanMonitor instance;

	public FalxScanMonitor()
	{
		super(new HashSet<>(Arrays.asList(EventType.LMB_FALX_INFECTED_SCAN, EventType.LMB_FALX_MULTIPLE_INFECTED)));

		scanHandler = new FalxScanHandler();
		recentScans = new LinkedList<>();
	}

	@NonNull
	public static synchronized FalxScanMonitor getInstance()
	{
		if(instance == null)
		{
			instance = new FalxScanMonitor();
		}

		return instance;
	}

	public final void handleScanEvent(FalxScanEvent ev)
	{
		// Events with c equal to 0 produce no event and no record.
		if(ev.c == 0)
		{
			return;
		}

		FalxApkInfo ai = ev.a;

		if(ai == null)
		{
			ErrorReporter2.getInstance().report(new NullPointerException("apkInfo"));
			return;
		}

		String pkgName = ai.i;

		AppEvent event = new AppEvent(EventType.LMB_FALX_INFECTED_SCAN, pkgName);
		String fileName = ai.a;

		JSONArray signatures;
		String appPath = null;
		boolean isInstalled = false;

		// A null package name leaves isInstalled false without asking InstallMonitor.
		if(pkgName != null)
		{
			InstallMonitor mon = InstallMonitor.getInstance();
			isInstalled = mon.isTracked(pkgName);
		}

		signatures = new JSONArray();

		for(String certSha1Fingerprint: ai.d)
		{
			signatures.put(certSha1Fingerprint);
		}

		event.put(EventField.STRING_FALX_APK_PATH, fileName).put(EventField.STRING_MD5, ai.c).put(EventField.STRING_DEX_MD5, ai.e).put(EventField.ARRAY_CERTIFICATES, signatures).put(EventField.INTEGER_FALX_SCAN_CODE, ev.c).put(EventField.STRING_FALX_SCAN_MESSAGE, ev.d);

		// Installed means InstallMonitor tracks the package and its stored APK path equals the
		// scanned file; a tracked package whose stored path differs from the scanned file is
		// reported as not installed.
		if(isInstalled)
		{
			if(pkgName != null)
			{
				appPath = scanHistoryStore.getApkPath(pkgName);
			}

			if(appPath != null && appPath.equals(fileName))
			{
				isInstalled = true;
			}
			else
			{
				isInstalled = false;
			}
		}

		event.put(EventField.BOOLEAN_IS_APP_INSTALLED, isInstalled);

		dispatch(event);

		// elapsedRealtime is monotonic and counts deep sleep, so changing the wall clock cannot
		// stretch or shrink the one-hour window.
		long now = SystemClock.elapsedRealtime();
		recentScans.add(new ScanRecord(ai.c, now));
		pruneOldScans(now);

		if(!recentScans.isEmpty())
		{
			// Example: scans at 0, 20 and 50 minutes fire on the third. A fourth at 70 minutes
			// prunes the first (70 minutes old) and leaves three records, so it fires again.
			if(recentScans.size() >= 3)
			{
				AppEvent multipleInfectedEvent = new AppEvent(EventType.LMB_FALX_MULTIPLE_INFECTED, ai.i);

				multipleInfectedEvent.put(EventField.STRING_FALX_APK_PATH, fileName);
				multipleInfectedEvent.put(EventField.STRING_MD5, ai.c);
				multipleInfectedEvent.put(EventField.STRING_DEX_MD5, ai.e);
				multipleInfectedEvent.put(EventField.ARRAY_CERTIFICATES, signatures);
				multipleInfectedEvent.put(EventField.INTEGER_FALX_SCAN_CODE, ev.c);
				multipleInfectedEvent.put(EventField.STRING_FALX_SCAN_MESSAGE, ev.d);
				multipleInfectedEvent.put(EventField.SAMPLES_COUNT, recentScans.size());

				JSONArray recentHashesArr = getRecentHashes();
				multipleInfectedEvent.put(EventField.ARRAY_MD5S, recentHashesArr);

				dispatch(multipleInfectedEvent);
			}
		}
	}

	// drops scans older than one hour
	public final void pruneOldScans(long now)
	{
		// Stops at the first record younger than the limit, because later records can only be
		// younger; a record exactly 3600000 ms old is dropped.
		while(!recentScans.isEmpty())
		{
			ScanRecord rec = recentScans.peek();

			if(rec != null)
			{
				long age = now - rec.getTime();

				if(age >= 3600000L)
				{
					recentScans.poll();
				}
				else
				{
					break;
				}
			}
			else
			{
				break;
			}
		}
	}

	// hashes of the last three scans
	public final JSONArray getRecentHashes()
	{
		JSONArray recentHashesArr = new JSONArray();

		int index = 0;

		// Example: with five records startIndex is 2, so entries 2, 3 and 4 are added oldest
		// first; with fewer than three, all are added.
		int startIndex = Math.max(0, recentScans.size() - 3);

		for(ScanRecord rec: recentScans)
		{
			if(index >= startIndex)
			{
				recentHashesArr.put(rec.getMd5());
			}

			index++;
		}

		return recentHashesArr;
	}

	public class FalxScanListener implements FalxServiceListener
	{
		@Override
		public void onScanEvent(FalxScanEvent ev)
		{
			// Only enqueues; building and dispatching events is done later by
			// scanHandler.processItem.
			scanHandler.enqueue(ev);
		}
	}

	public class FalxScanHandler extends BaseWorkQueue<FalxScanEvent>
	{
		public FalxScanHandler()
		{
			super(null, "FalxScan", false, 10000, 60);
		}

		@Override
		public void processItem(AppContext ctx, FalxScanEvent item)
		{
			handleScanEvent(item);
		}
	}

	public class ScanRecord
	{
		public String md5;
		public long time;

		public ScanRecord(String md5, long time)
		{
			this.md5 = md5;
			this.time = time;
		}

		public String getMd5()
		{
			return md5;
		}

		public long getTime()
		{
			return time;
		}
	}

	@Override
	public void onDestroy(AppContext ctx)
	{
		// falxListener is null when onStart never ran, and falxService is too, so the guard avoids
		// calling removeListener on null.
		if(falxListener != null)
		{
			falxService.removeListener(falxListener);
		}


		scanHandler.shutdown();

		falxListener = null;
		falxService = null;
		packageManager = null;
	}

	@Override
	public void onCreate(AppContext ctx)
	{
		packageManager = ctx.getPackageManager();

		falxService = FalxService.getInstance();
		falxListener = new FalxScanListener();

		falxService.addListener(falxListener);
	}
}
