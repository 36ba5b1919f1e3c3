/*
 * Encrypts a body with DesCipher, the app secret and the current time, and returns {"createTime",
 * "msg"} carrying that same time; ServerUrl.init must run first.
 */
package com.yd.elvetia.gameboxlib.impl.net;

import org.json.JSONException;
import org.json.JSONObject;

import elvetia.gamebox.DesCipher;

public class RequestHelper {

   public static String encryptPostBody(String body) throws JSONException {
      long createTime = System.currentTimeMillis();
      String msg = DesCipher.encryptToBase64(ServerUrl.HTTP_API_APPSECRET, createTime, body);
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("createTime", createTime);
      jsonObject.put("msg", msg);
      return jsonObject.toString();
   }

}
