package com.belnonex.pfu.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the app's live activities. BaseActivity adds each screen in onCreate and removes
 * it in onDestroy. A second list holds the activities that have asked to bind the connection
 * service and are not yet registered with it; the service counts them as users until their
 * register or unregister message arrives. All methods may be called from any thread.
 */
public class ActivityTask {

	private static ActivityTask instance = new ActivityTask();

	/**
	 * Live activities, in the order they were created.
	 */
	private final List<Activity> m_activityList = new ArrayList<Activity>();

	/**
	 * Activities whose bindService call has not yet been answered by a register message.
	 */
	private final List<Object> m_bindingList = new ArrayList<Object>();

	private ActivityTask() {
	}

	public static ActivityTask getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		if (activity != null && !m_activityList.contains(activity)) {
			m_activityList.add(activity);
		}
	}

	public synchronized void deleteActivity(Activity activity) {
		m_activityList.remove(activity);
	}

	public synchronized void addBindingActivity(Activity activity) {
		if (activity != null && !m_bindingList.contains(activity)) {
			m_bindingList.add(activity);
		}
	}

	/**
	 * Takes an Object because the service passes on the obj field of a client message.
	 */
	public synchronized void deleteBindingActivity(Object activity) {
		m_bindingList.remove(activity);
	}

	public synchronized int bindingListSize() {
		return m_bindingList.size();
	}

	/**
	 * Returns whether a live activity of exactly this class exists.
	 */
	public synchronized boolean isExitClassInstance(Class<?> cls) {
		for (Activity activity : m_activityList) {
			if (activity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Finishes every live activity of exactly this class and forgets it.
	 */
	public void finishActivity(Class<?> cls) {
		List<Activity> toFinish = new ArrayList<Activity>();
		synchronized (this) {
			for (Activity activity : m_activityList) {
				if (activity.getClass().equals(cls)) {
					toFinish.add(activity);
				}
			}
			m_activityList.removeAll(toFinish);
		}
		for (Activity activity : toFinish) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * Finishes every live activity. The callers end the process themselves afterwards where
	 * they mean to.
	 */
	public void exit() {
		List<Activity> toFinish;
		synchronized (this) {
			toFinish = new ArrayList<Activity>(m_activityList);
			m_activityList.clear();
		}
		for (Activity activity : toFinish) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
