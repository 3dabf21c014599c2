/*
 * Posts the app's protection notifications: a low-importance "rescue" status notification and a
 * high-importance security alert, each with an action that opens MainActivity and a pause action
 * that broadcasts to PauseReceiver. The notifyRescue and notify*Kind helpers show an in-app notice
 * through NativeNotice first and then post the matching system notification.
 */
package com.garnolio.guard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public abstract class RescueNotification {
    public static void showRescueNotification(Context c, String s) {
        NotificationManager m=(NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE); if(m==null)return;
        // Creating the channel again on each call leaves an existing one in place, so the first
        // call sets its importance.
        m.createNotificationChannel(new NotificationChannel("rescue","防护与恢复",NotificationManager.IMPORTANCE_LOW));
        // Separate request codes (0/1 here, 412/413 for alerts) keep the four PendingIntents
        // distinct, and FLAG_UPDATE_CURRENT reuses an existing one instead of adding another.
        PendingIntent open=PendingIntent.getActivity(c,0,new Intent(c,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pause=PendingIntent.getBroadcast(c,1,new Intent(c,PauseReceiver.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b=new Notification.Builder(c,"rescue").setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("防护状态").setContentText(s).setContentIntent(open).addAction(android.R.drawable.ic_media_pause,"暂停防护",pause).setOnlyAlertOnce(true);
        // Fixed id 41 means each new status replaces the previous one; with setOnlyAlertOnce,
        // updates do not alert again. A missing notification permission is ignored.
        try{m.notify(41,b.build());}catch(SecurityException ignored){}
    }
    public static void notifyRescue(Context c,String s){ NativeNotice.showPlainNotice(c,s); showRescueNotification(c,s);}
    public static void showSecurityAlert(Context c, String s) {
        NotificationManager m=c.getSystemService(NotificationManager.class); if(m==null)return;
        m.createNotificationChannel(new NotificationChannel("security-alerts-v2","紧急安全事件",NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open=PendingIntent.getActivity(c,412,new Intent(c,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pause=PendingIntent.getBroadcast(c,413,new Intent(c,PauseReceiver.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        // Uses its own id 43, so an alert does not replace the status notification. It is marked
        // as an alarm, hides its content on the lock screen and closes when tapped.
        try{m.notify(43,new Notification.Builder(c,"security-alerts-v2").setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("安全介入提示").setContentText(s).setContentIntent(open).setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).addAction(android.R.drawable.ic_media_pause,"暂停防护",pause).build());}catch(SecurityException ignored){}
    }
    /**
     * The in-app notice kind is chosen from the message text by NoticeKindPolicy before the status
     * notification is posted.
     */
    public static void notifyRescueKind(Context c,String s){Handler mainHandler=NativeNotice.mainHandler;NativeNotice.showNotice(c,s,NoticeKindPolicy.classify(s),true);showRescueNotification(c,s);}
    public static void notifySecurityKind(Context c,String s){Handler mainHandler=NativeNotice.mainHandler;NativeNotice.showNotice(c,s,NoticeKindPolicy.classify(s),true);showSecurityAlert(c,s);}
}
