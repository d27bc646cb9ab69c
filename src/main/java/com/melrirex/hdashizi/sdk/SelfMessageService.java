/*
 * Posts a reminder notification at 20:00 when no running task belongs to the app's package.
 * onCreate gets the notification manager, builds a pending intent that opens AlipayActivity and
 * starts MessageThread. That thread wakes each minute, asks getServerMessage for text, checks the
 * running tasks, then notifies. An empty string from getServerMessage means there is nothing to
 * send.
 */
package com.melrirex.hdashizi.sdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SelfMessageService extends Service {

	private MessageThread messageThread = null;
	private Intent messageIntent = null;
	private PendingIntent messagePendingIntent = null;
	
	/**
	 * Every post reuses this ID, so a new notification replaces the previous one instead of
	 * stacking.
	 */
	private int messageNotificationID = 1000;
	private Notification messageNotification = null;
	private NotificationManager messageNotificationManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		
		messageNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		messageIntent = new Intent(this,AlipayActivity.class);
		// One pending intent is built here and shared by every notification the thread posts.
		messagePendingIntent = PendingIntent.getActivity(this, 0, messageIntent, 0);
		
		messageThread = new MessageThread();
		messageThread.isRunning = true;
		messageThread.start();
		
		super.onCreate();
	}
	
	public void onDestroy() {
		
		// Ends the whole process, which also stops MessageThread.
		System.exit(0);
		
	}
	
	public String getServerMessage(){
		SimpleDateFormat sdf = new SimpleDateFormat("HHmm");
		String date = sdf.format(new Date());
		String msg1 = "每天一刻钟1";
		String msg2 = "每天一刻钟2";
		String msg3 = "每天一刻钟3";
		String msg4 = "每天一刻钟4";
		String msg5 = "每天一刻钟5";
		String str = "";
		// nextInt(5) yields 0 to 4, so exactly one branch matches, each with equal chance.
		int random = new Random().nextInt(5);
		if(random == 0){
			str = msg1;
		}else if(random == 1){
			str = msg2;
		}else if(random == 2){
			str = msg3;
		}else if(random == 3){
			str = msg4;
		}else if(random == 4){
			str = msg5;
		}
		// Only deliver a message at 20:00
		if(!date.equals("2000")){
			str = "";
		}
		return str;
	}

	
	class MessageThread extends Thread{
		
		public boolean isRunning = true;
		
		public void run(){
			
			while(isRunning){
				try {
					// Checking once a minute is what lets the 20:00 minute match about once a day.
					Thread.sleep(1*60*1000);
					String msg = getServerMessage();
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
			        List<RunningTaskInfo> rti = am.getRunningTasks(100);
			        boolean isExistTopActivity = false;
			        String MY_PKG_NAME = "com.melrirex.hdashizi";
			        for(RunningTaskInfo info : rti) {  
			            // A task counts as the app's if its top or base activity is in the
			            // package, among at most 100 tasks returned.
			            if(info.topActivity.getPackageName().equals(MY_PKG_NAME) || info.baseActivity.getPackageName().equals(MY_PKG_NAME) ){   
			                //已经在运行  
			            	isExistTopActivity = true;
			                break;  
			            }
			        }
					if(msg!=null&&!"".equals(msg)&&!isExistTopActivity){
						String title = "花朵爱拼音";
						
						Notification.Builder builder = new Notification.Builder(SelfMessageService.this)
																		.setAutoCancel(true)
																		.setContentTitle(title)
																		.setContentText(msg)
																		.setContentIntent(messagePendingIntent)
																		.setSmallIcon(R.drawable.ic_launcher)
																		.setWhen(System.currentTimeMillis())
																		.setOngoing(false);

						messageNotification = builder.getNotification();
						
						// DEFAULT_SOUND replaces any defaults rather than adding to them.
						messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						messageNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
						messageNotification.defaults = Notification.DEFAULT_SOUND;
						
						messageNotificationManager.notify(messageNotificationID, messageNotification);
						
					}
					
				} catch (InterruptedException e) {
					// An interrupt is only logged, and the loop goes on while isRunning stays
					// true.
					e.printStackTrace();
				}
			}
			
		}
		
	}
	
	
}
