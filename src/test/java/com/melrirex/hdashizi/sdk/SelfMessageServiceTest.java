/*
 * Tests SelfMessageService under Robolectric by shifting the default time zone so the wall clock
 * reads a chosen hour, instead of faking time. runFirstCheckAtEight fakes one running task, times
 * the clock so the service's first check reads 20:00, creates the service and sleeps past that
 * check, after which tests inspect posted notifications. Because setClock changes process-wide
 * state, restoreZone puts back the zone captured when the test object was built.
 */
package com.melrirex.hdashizi.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelfMessageServiceTest {

	/**
	 * Regex the reminder text must match, ending in one digit from 1 to 5.
	 */
	private static final String MESSAGE = "每天一刻钟[1-5]";
	private final TimeZone zone = TimeZone.getDefault();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	// Sets the default zone so that the clock reads hour:00:20 after the given delay.
	private static void setClock(int hour, long delay) {
		long day = 24 * 3600000L;
		// Offset makes (now + delay + offset) mod day equal hour:00:20; e.g. if now + delay falls
		// at 19:00:00 UTC with hour 20, offset is 3620000 ms.
		long offset = (hour * 3600000L + 20000 - (System.currentTimeMillis() + delay) % day + day) % day;
		// Offsets over half a day become negative so the zone stays within twelve hours, e.g. 23
		// hours turns into minus 1 hour.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
	}

	// Starts the service as Android does, with one running task of the given package, and waits past
	// its thread's first check, which reads 20:00.
	private NotificationManager runFirstCheckAtEight(String taskPackage) throws Exception {
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName(taskPackage, "Main");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
		setClock(20, 60000);
		Robolectric.buildService(SelfMessageService.class).create();
		// Five seconds beyond the 60-second delay passed to setClock.
		Thread.sleep(65000);
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void postsEveningReminderThatOpensAlipayActivity() throws Exception {
		Notification n = shadowOf(runFirstCheckAtEight("com.other")).getNotification(1000);
		assertEquals("花朵爱拼音", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT).matches(MESSAGE));
		assertEquals(Notification.DEFAULT_SOUND, n.defaults);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		n.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(AlipayActivity.class.getName(), opened.getComponent().getClassName());
		assertNotNull(app.getPackageManager().resolveActivity(opened, 0));
	}

	@Test
	public void postsNothingWhileAppIsRunningTask() throws Exception {
		// Own package as the running task must suppress the reminder.
		assertTrue(shadowOf(runFirstCheckAtEight("com.melrirex.hdashizi")).getAllNotifications().isEmpty());
	}

	@Test
	public void serverMessageOnlyAtEight() {
		// Built without create(), so only getServerMessage runs.
		SelfMessageService service = Robolectric.buildService(SelfMessageService.class).get();
		setClock(20, 0);
		assertTrue(service.getServerMessage().matches(MESSAGE));
		setClock(21, 0);
		assertEquals("", service.getServerMessage());
	}

	@Test
	public void onBindGivesNull() {
		assertNull(Robolectric.buildService(SelfMessageService.class).get().onBind(new Intent()));
	}
}
