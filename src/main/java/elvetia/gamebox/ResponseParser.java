/*
 * Parses a server reply of the form {"status":int,"message":...,"data":{...}} into a Response,
 * where status 0 means success. Any parse failure, including a missing status or one that cannot
 * be read as an int, yields a shared error Response with status -1 and no data.
 */
package elvetia.gamebox;

import org.json.JSONObject;

public class ResponseParser {
    /**
     * A single instance, returned for every failure.
     */
    private static final Response errorResponse = new Response(-1, "error response", null);

    public static Response parseResponse(String content) {
        try {
            JSONObject json = new JSONObject(content);
            int status = json.getInt("status");
            // message is read, but Response keeps no field for it.
            String message = json.optString("message");
            JSONObject data = json.optJSONObject("data");
            return new Response(status, message, data);
        } catch (Exception e) {
            return errorResponse;
        }
    }

    public static JSONObject getData(String content) {
        Response res = parseResponse(content);
        // Returns null both for a non-zero status and for a successful reply without a data
        // object.
        return res.status == 0 ? res.data : null;
    }

    public static class Response {
        public final int status;
        public final JSONObject data;

        public Response(int status, String message, JSONObject data) {
            this.status = status;
            this.data = data;
        }

        public boolean isSuccess() {
            return this.status == 0;
        }

    }
}
