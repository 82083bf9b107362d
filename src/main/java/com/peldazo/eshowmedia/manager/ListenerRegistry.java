/*
 * Process-wide static lists, one for each callback type; engine classes such as ShareControl and
 * MediaService loop over the get lists to notify. The getters return the lists themselves, so
 * later adds are seen by callers. release clears only the four listener lists. resetState clears
 * pendingRequest. Activities are added one by one and dropped by class, with or without being
 * finished.
 */
package com.peldazo.eshowmedia.manager;

import android.app.Activity;

import com.peldazo.eshowmedia.callback.InputListener;
import com.peldazo.eshowmedia.callback.MediaListener;
import com.peldazo.eshowmedia.callback.PlayerListener;
import com.peldazo.eshowmedia.callback.ShareListener;
import com.peldazo.eshowmedia.model.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide registry of the engine's listeners and of the app's open activities, so that one
 * screen can close another.
 */
public class ListenerRegistry {

	/**
	 * The receiver a share was last asked for; any share callback clears it.
	 */
	public static Device pendingRequest;
	/**
	 * ArrayList keeps duplicates, so a listener added twice is notified twice.
	 */
	private static final List<ShareListener> shareListeners = new ArrayList<>();
	private static final List<InputListener> inputListeners = new ArrayList<>();
	private static final List<PlayerListener> playerListeners = new ArrayList<>();
	private static final List<MediaListener> mediaListeners = new ArrayList<>();
	private static final List<Activity> activities = new ArrayList<>();

	public static void addListener(ShareListener listener) {
		shareListeners.add(listener);
	}

	public static void addListener(InputListener listener) {
		inputListeners.add(listener);
	}

	public static void addListener(PlayerListener listener) {
		playerListeners.add(listener);
	}

	public static void addListener(MediaListener listener) {
		mediaListeners.add(listener);
	}

	public static List<ShareListener> getShareListeners() {
		// Callers loop over this live list, so a callback must not add a listener of the same
		// kind: the ArrayList iterator would throw ConcurrentModificationException.
		return shareListeners;
	}

	public static List<InputListener> getInputListeners() {
		return inputListeners;
	}

	public static List<PlayerListener> getPlayerListeners() {
		return playerListeners;
	}

	public static List<MediaListener> getMediaListeners() {
		return mediaListeners;
	}

	/**
	 * The activity list and pendingRequest are left as they are.
	 */
	public static void release() {
		shareListeners.clear();
		inputListeners.clear();
		playerListeners.clear();
		mediaListeners.clear();
	}

	public static void resetState() {
		pendingRequest = null;
	}

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void removeActivity(Class<? extends Activity> cls) {
		forgetActivities(cls, false);
	}

	public static void finishActivity(Class<? extends Activity> cls) {
		forgetActivities(cls, true);
	}

	private static void forgetActivities(Class<? extends Activity> cls, boolean finish) {
		for (Iterator<Activity> it = activities.iterator(); it.hasNext(); ) {
			Activity activity = it.next();
			// Compares classes exactly, so subclasses of cls do not match; every open instance of
			// cls is handled.
			if (activity.getClass() == cls) {
				if (finish) {
					// Only finishActivity closes the screens; removeActivity just forgets them.
					activity.finish();
				}
				// Removing through the iterator is what allows changing the list during this loop.
				it.remove();
			}
		}
	}
}
