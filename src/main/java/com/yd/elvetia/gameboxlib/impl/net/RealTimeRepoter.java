/*
 * Sends analytics events to ServerUrl.REPORT_URL off the caller's thread. A lazily created
 * singleton owns a HandlerThread. reportEvent wraps a key and a value into a JSON string and posts
 * it as a message. The handler on that thread then encrypts and posts each body in the order the
 * messages were queued, and callers get no delivery result.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.ApiClient;

public class RealTimeRepoter {

   private static final String TAG = "RealTimeReporter";
   private static final int MSG_REPORT_EVENT_JSON = 1;

   private Context mContext;
   private HandlerThread mHandlerThread;
   private Handler mHandler;

   /**
    * volatile makes the double-checked creation in getInstance publish a fully constructed
    * instance to other threads.
    */
   private static volatile RealTimeRepoter sRepoter;

   private RealTimeRepoter(Context context) {
      // Keeping the application context lets the long-lived singleton avoid retaining whatever
      // Activity was passed in.
      mContext = context.getApplicationContext();
      init();
   }

   /**
    * Only the first caller's context is used; later contexts are ignored.
    */
   public static RealTimeRepoter getInstance(Context context) {
      if(sRepoter == null) {
         synchronized(RealTimeRepoter.class) {
            if(sRepoter == null) {
               sRepoter = new RealTimeRepoter(context);
            }
         }
      }
      return sRepoter;
   }

   private void init() {
      mHandlerThread = new HandlerThread("real-time");
      mHandlerThread.start();

      mHandler = new Handler( mHandlerThread.getLooper()) {
         @Override
         public void handleMessage(Message msg) {
            processMsg(msg);
         }
      };
   }

   private void processMsg(Message msg) {
      switch(msg.what) {
      case MSG_REPORT_EVENT_JSON: 
         // REPORT_URL is read when the message is handled, so it reflects the latest initUrl; the
         // returned success flag is discarded.
         reportToServer((String)msg.obj, ServerUrl.REPORT_URL);
         break;
      default:
         break;
      }
   }

   /**
    * Success means responseHeader.status equals 200. A null response, a missing header or any
    * exception leaves status at -1.
    */
   private boolean reportToServer(String body, String url) {
      int status = -1;
      boolean success = false;
      try {
         String response = ApiClient.post(mContext, url, RequestHelper.encryptPostBody(body).getBytes());
         if (response != null) {
            JSONObject rspObj = new JSONObject(response);
            JSONObject rspHeader = rspObj.optJSONObject("responseHeader");
            if(rspHeader != null) {
               status = rspHeader.optInt("status", -1);
            }
         }
      } catch (Exception e) {
         // do nothing
      }
      if(status == 200)
         success = true;
      return success;
   }

   /**
    * Nests value as a JSON object, while the String overload sends it as a JSON string, e.g.
    * {"key":"k","value":{"a":1}} versus {"key":"k","value":"x"}.
    */
   public void reportEvent(String key, JSONObject value) {

      JSONObject filed = new JSONObject();
      try {
         filed.put("key", key);
         filed.put("value", value);
         Message msg = mHandler.obtainMessage();
         msg.what = MSG_REPORT_EVENT_JSON;
         msg.obj = filed.toString();
         mHandler.sendMessage(msg);
      } catch(JSONException e) {
         // do nothing
      }

      return;
   }

   public void reportEvent(String key, String value) {

      JSONObject filed = new JSONObject();
      try {
         filed.put("key", key);
         filed.put("value", value);
         Message msg = mHandler.obtainMessage();
         msg.what = MSG_REPORT_EVENT_JSON;
         msg.obj = filed.toString();
         mHandler.sendMessage(msg);
      } catch(JSONException e) {
         // do nothing
      }

      return;
   }
}
