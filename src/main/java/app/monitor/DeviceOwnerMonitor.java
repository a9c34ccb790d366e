/*
 * Follows which package is the device owner, persisting its name under LAMBADA_DEVICE_OWNER_KEY.
 * It dispatches LMB_PERM_DEVICE_OWNER with state 1 when an active admin newly reports as device
 * owner, carrying the previous package as the transition source. It dispatches state 0 when the
 * remembered owner has gone. An empty ownerPackage means no owner is known.
 */
package app.monitor;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class DeviceOwnerMonitor extends BaseStateMonitor
{
	public String ownerPackage;
	public boolean ownerKnown;

	public static DeviceOwnerMonitor instance;

	public DeviceOwnerMonitor()
	{
		super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_DEVICE_OWNER)), "LAMBADA_DEVICE_OWNER_KEY");

		ownerPackage = "";
		ownerKnown = false;
	}

	@NonNull
	public static synchronized DeviceOwnerMonitor getInstance()
	{
		if(instance == null)
		{
			instance = new DeviceOwnerMonitor();
		}

		return instance;
	}

	@Override
	public void applyState(boolean forced)
	{
		if(forced)
		{
			SharedPreferences prefs = getPrefs();
			ownerPackage = prefs.getString("LAMBADA_DEVICE_OWNER_KEY", "");

			// A stored empty string leaves ownerKnown as it was.
			if(!ownerPackage.equals(""))
			{
				ownerKnown = true;
			}
		}

		if(!isActive())
		{
			return;
		}

		AppContext ctx = getContext();
		DevicePolicyManager policyMan = ctx.getDevicePolicyManager();
		List<ComponentName> admins = policyMan.getActiveAdmins();

		boolean hasDeviceOwner = false;

		// With a null admin list the loop is skipped and only the removal check below runs.
		if(admins != null)
		{
			for(ComponentName admin: admins)
			{
				if(!isActive())
				{
					return;
				}

				String adminPackage = admin.getPackageName();

				if(ownerPackage.equals(adminPackage))
				{
					hasDeviceOwner = true;
				}

				// At most one new-owner event per run: it saves and returns at once, skipping the
				// removal check.
				if(policyMan.isDeviceOwnerApp(adminPackage) && !ownerPackage.equals(adminPackage))
				{
					dispatch(new AppEvent(EventType.LMB_PERM_DEVICE_OWNER, adminPackage, forced).put(EventField.INTEGER_STATE, 1).put(EventField.STRING_TRANSITION_FROM, ownerPackage));

					ownerPackage = adminPackage;

					saveValue(ownerPackage);

					ownerKnown = true;

					return;
				}
			}
		}

		// Example: ownerPackage "p" is absent from the admin list and isDeviceOwnerApp("p") is
		// false, so a state 0 event names p with an empty transition, then the stored name is
		// cleared.
		if(!hasDeviceOwner && ownerKnown && !policyMan.isDeviceOwnerApp(ownerPackage) && !ownerPackage.equals(""))
		{
			dispatch(new AppEvent(EventType.LMB_PERM_DEVICE_OWNER, ownerPackage, forced).put(EventField.INTEGER_STATE, 0).put(EventField.STRING_TRANSITION_FROM, ""));

			ownerPackage = "";
			saveValue(ownerPackage);
			ownerKnown = false;
		}
	}
}
