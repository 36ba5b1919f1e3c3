/*
 * Turns a connection response into one flat object: resultCode and padCode come from the top
 * level, and every stream setting and the list of quality levels come from the resultInfo token.
 * Malformed JSON makes parse return null. A missing single field only takes its default: -1 for
 * resultCode, 0 for numbers and an empty string for text.
 */
package com.nortetec.play;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接信息: padCode, resultCode, 以及 resultInfo 中的设备令牌(控制地址、会话、画面参数、档位列表)
 */
public class SWPlayInfo {
    public int resultCode;
    public String padCode;
    public String controlIp;
    public int controlPort;
    public int userId;
    public String sessionId;
    public int width;
    public int height;
    public int bitrate;
    public int resolutionLevel;
    public int encodeType;
    public int maxFPS;
    public int minFPS;
    public int gop;
    public int videoQuality;
    public int playAudio;
    public VideoLevel[] videoLevels;

    public int getResultCode() {
        return resultCode;
    }

    public String getPadCode() {
        return padCode;
    }

    /**
     * resultInfo 可以是 JSON 对象, 也可以是 JSON 对象的文本. 无法解析时返回 null.
     */
    public static SWPlayInfo parse(String param) {
        try {
            JSONObject json = new JSONObject(param);
            SWPlayInfo info = new SWPlayInfo();
            // Defaults to -1 when absent or not numeric, so a missing code is not read as 0.
            info.resultCode = json.optInt("resultCode", -1);
            info.padCode = json.optString("padCode");
            // optJSONObject gives null when resultInfo is a string; that text is then parsed as a
            // second object, so "resultInfo":"{\"width\":720}" yields width 720. If resultInfo is
            // absent, getString throws and parse returns null.
            JSONObject token = json.optJSONObject("resultInfo");
            if (token == null) {
                token = new JSONObject(json.getString("resultInfo"));
            }
            info.controlIp = token.optString("controlIp");
            info.controlPort = token.optInt("controlPort");
            info.userId = token.optInt("userId");
            info.sessionId = token.optString("sessionId");
            info.width = token.optInt("width");
            info.height = token.optInt("height");
            info.bitrate = token.optInt("bitrate");
            info.resolutionLevel = token.optInt("resolutionLevel");
            info.encodeType = token.optInt("encodeType");
            info.maxFPS = token.optInt("maxFPS");
            info.minFPS = token.optInt("minFPS");
            info.gop = token.optInt("gop");
            info.videoQuality = token.optInt("videoQuality");
            info.playAudio = token.optInt("playAudio");
            // Keys inside a level are lower case (encodetype, maxfps, minfps), unlike the token's
            // encodeType, maxFPS and minFPS. A missing array leaves videoLevels null rather than
            // empty.
            JSONArray levels = token.optJSONArray("videoLevels");
            if (levels != null) {
                info.videoLevels = new VideoLevel[levels.length()];
                for (int i = 0; i < levels.length(); i++) {
                    // getJSONObject throws when an entry is not an object, and the whole parse
                    // then returns null.
                    JSONObject level = levels.getJSONObject(i);
                    info.videoLevels[i] = new VideoLevel(level.optInt("encodetype"), level.optInt("width"),
                            level.optInt("height"), level.optInt("maxfps"), level.optInt("minfps"),
                            level.optInt("bitrate"), level.optInt("gop"), level.optInt("resolutionLevel"),
                            level.optInt("videoQuality"), level.optInt("maxDelay"), level.optInt("minDelay"));
                }
            }
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 一个画面档位, 字段顺序与 SWDataSource.setVideoLevels 打包的顺序相同
     */
    public static class VideoLevel {
        public int encodetype;
        public int width;
        public int height;
        public int maxfps;
        public int minfps;
        public int bitrate;
        public int gop;
        public int resolutionLevel;
        public int videoQuality;
        public int maxDelay;
        public int minDelay;

        /**
         * The eight-argument form sets videoQuality, maxDelay and minDelay to 0.
         */
        public VideoLevel(int encodetype, int width, int height, int maxfps, int minfps, int bitrate, int gop,
                          int resolutionLevel) {
            this(encodetype, width, height, maxfps, minfps, bitrate, gop, resolutionLevel, 0, 0, 0);
        }

        public VideoLevel(int encodetype, int width, int height, int maxfps, int minfps, int bitrate, int gop,
                          int resolutionLevel, int videoQuality, int maxDelay, int minDelay) {
            this.encodetype = encodetype;
            this.width = width;
            this.height = height;
            this.maxfps = maxfps;
            this.minfps = minfps;
            this.bitrate = bitrate;
            this.gop = gop;
            this.resolutionLevel = resolutionLevel;
            this.videoQuality = videoQuality;
            this.maxDelay = maxDelay;
            this.minDelay = minDelay;
        }
    }
}
