package com.calvodex.amp.utils;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.passtrix.PersistenceHandler;
import com.zoho.mickeyclient.pushnotification.PushNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Push helpers. General alerts go over "NotificationChannel" and connection updates over
 * "ConnectionSocket". Most methods set NOTIFICATION_TYPE directly on the caller's JSONObject, so
 * the passed object is modified.
 */
public class AMPNotificationUtils {
    private static Logger log = Logger.getLogger(AMPNotificationUtils.class.getName());
    public static void notifyUser(List<Long> userAccountIds,JSONObject notificationObject) throws Exception{
        // The role list is empty, so only the listed user accounts are targeted.
        PushNotifier pushNotifier = new PushNotifier("NotificationChannel", userAccountIds,new ArrayList<String>(), true);  //NO I18N
        pushNotifier.notifyUser(notificationObject);
    }
    public static void notifyRole(List<String> roleList,JSONObject notificationObject) throws Exception{
        // The user list is empty, so delivery is by role only.
        PushNotifier pushNotifier = new PushNotifier("NotificationChannel", new ArrayList<Long>(), roleList, true);  //NO I18N
        pushNotifier.notifyRole(notificationObject);
    }
    public static void notifyEndpoint(JSONObject notificationObject) throws Exception{
        PushNotifier pushNotifier = new PushNotifier("NotificationChannel", true);  //NO I18N
        pushNotifier.notifyEndpoint(notificationObject);
    }
    public static void truncateWebSocketManager(){
            try{
                log.info("Going to truncate WebSocketManager table");
                // A delete with no criteria removes every row of the table. Failures are logged,
                // not thrown, so service start goes on.
                DeleteQuery delete = new DeleteQueryImpl("WebSocketManager");
                PersistenceHandler.persistence.delete(delete);
                log.info("Truncated WebSocketManager table");
            } catch (Exception e) {
                log.log(Level.SEVERE, e.getMessage(), e);
            }
        }

    public static void requestForCurrentModel(JSONObject webSocketModel) throws Exception {
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket", true);
        // Type 9 is also used for user-targeted connection status updates below.
        webSocketModel.put("NOTIFICATION_TYPE", 9);
        pushNotifier.notifyEndpoint(webSocketModel);
    }

    public static void requestForCurrentModelExcludeUser(List<Long> userAccountIds,JSONObject webSocketModel) throws Exception {
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",true);
        webSocketModel.put("NOTIFICATION_TYPE",9);
        pushNotifier.notifyEndpoint(webSocketModel);
    }
    public static void updateConnectionStatus(JSONObject passwordRequestModel) throws Exception{
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",true);
        passwordRequestModel.put("NOTIFICATION_TYPE",6);
        pushNotifier.notifyEndpoint(passwordRequestModel);
    }
    public static void updateConnectionStatusForUser(List<Long> userAccountIds,JSONObject connectionModel) throws Exception{
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",userAccountIds,new ArrayList<String>(),true);  //NO I18N
        connectionModel.put("NOTIFICATION_TYPE",9);
        pushNotifier.notifyUser(connectionModel);
    }
    public static void updateConnectionStatusExcludeUser(List<Long> excludeUserAccountId,JSONObject connectionModel) throws Exception{
        // Recipients are the active ConnectionSocket users minus the excluded ids, taken at call
        // time.
        List<Long> activeUserIds=WebSocketUtils.getActiveUseridsExcludeIds(excludeUserAccountId,"ConnectionSocket");  //NO I18N
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket",activeUserIds,new ArrayList<String>(),true);  //NO I18N
        connectionModel.put("NOTIFICATION_TYPE",6);
        pushNotifier.notifyUser(connectionModel);
    }
    public static void updateConnectionModel(JSONObject connectionModel) throws Exception {
        PushNotifier pushNotifier = new PushNotifier("ConnectionSocket", true);
        connectionModel.put("NOTIFICATION_TYPE", 7);
        pushNotifier.notifyEndpoint(connectionModel);
    }
}
