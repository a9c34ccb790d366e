/*
 * Keeps the hash codes of the user profiles that UserManager reports and dispatches
 * LMB_PERM_USER_PROFILE for each hash that appears (action LEVEL_LOW) or disappears (action
 * LEVEL_HIGH). On a forced run it first merges the hashes persisted under LAMBADA_USER_HASHES_KEY,
 * so comparison continues from the last saved set. Any change rewrites the whole set as decimal
 * strings through saveState.
 */
package app.monitor;

import android.os.UserHandle;
import android.os.UserManager;

import androidx.annotation.NonNull;

import app.AppContext;
import app.event.AppEvent;
import app.event.EventField;
import app.event.EventType;
import app.lambada.core.ThreatLists;
import reporting.ErrorReporter2;
import logging.TaggedLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserProfileMonitor extends BaseStateMonitor
{
	/**
	 * Holds UserHandle.hashCode values, not user ids; it is the baseline every run diffs against.
	 */
	public Set<Integer> knownProfileHashes;

	public static UserProfileMonitor instance;

	public UserProfileMonitor()
	{
		super(new HashSet<>(Arrays.asList(EventType.LMB_PERM_USER_PROFILE)), "LAMBADA_USER_HASHES_KEY");

		knownProfileHashes = new HashSet<>();
	}

	@NonNull
	public static synchronized UserProfileMonitor getInstance()
	{
		if(instance == null)
		{
			instance = new UserProfileMonitor();
		}

		return instance;
	}

	@Override
	public void applyState(boolean forced)
	{
		if(forced)
		{
			// Persisted hashes are added to what is already in memory, not swapped in; a
			// non-numeric entry makes parseInt throw.
			Set<String> ls = getPrefs().getStringSet("LAMBADA_USER_HASHES_KEY", new HashSet<>());

			if(ls != null)
			{
				for(String ns: ls)
				{
					knownProfileHashes.add(Integer.parseInt(ns));
				}
			}
		}

		if(!isActive())
		{
			return;
		}

		AppContext ctx = getContext();
		UserManager userMan = ctx.getUserManager();

		List<UserHandle> users = userMan.getUserProfiles();

		// An empty list is handled like null: reported, then return before the diff, so no
		// disappearance events fire and known hashes stay.
		if((users == null) || (users.size() == 0))
		{
			TaggedLogger.getInstance().error(tag, "User list was null");

			ErrorReporter2.getInstance().report(new Exception("User list was null"));
			return;
		}

		boolean profileChange = false;

		List<Integer> userHashes = new ArrayList<>();

		for(UserHandle next: users)
		{
			int hash = next.hashCode();
			userHashes.add(hash);
		}

		for(int userHash: userHashes)
		{
			if(!isActive())
			{
				return;
			}

			if(!knownProfileHashes.contains(userHash))
			{
				dispatch(new AppEvent(EventType.LMB_PERM_USER_PROFILE, null, forced).put(EventField.INTEGER_ACTION, ThreatLists.LEVEL_LOW).put(EventField.INTEGER_USER_PROFILE_HASH, userHash));

				knownProfileHashes.add(userHash);

				profileChange = true;
			}
		}

		// Iterating a copy lets removals from knownProfileHashes happen inside the loop without a
		// ConcurrentModificationException. Example: known {A, B}, current {B, C}: C gets a LOW
		// event, A a HIGH event, and {B, C} is saved.
		Set<Integer> knownCopy = new HashSet<>(knownProfileHashes);

		for(int userHash: knownCopy)
		{
			// Returning here skips saveState, so in-memory changes made earlier in this run stay
			// unsaved until a later run finds another change.
			if(!isActive())
			{
				return;
			}

			if(!userHashes.contains(userHash))
			{
				dispatch(new AppEvent(EventType.LMB_PERM_USER_PROFILE, null, forced).put(EventField.INTEGER_ACTION, ThreatLists.LEVEL_HIGH).put(EventField.INTEGER_USER_PROFILE_HASH, userHash));

				knownProfileHashes.remove(userHash);

				profileChange = true;
			}
		}

		if(profileChange)
		{
			Set<String> stringSet = new HashSet<>();

			for(int hash: knownProfileHashes)
			{
				String hashStr = Integer.toString(hash);
				stringSet.add(hashStr);
			}

			saveValue(stringSet);
		}
	}
}
