/*
 * Holds one remote device session as returned by the server: id, status, timing, access token,
 * device type, queue position and picture quality presets. parseJson and parseCloudJson fill it
 * from a response string, buildJson writes most of the same keys back out, and getGame2Json
 * serialises a single preset for it. Quality presets live in a three-slot list indexed by
 * resolution level, and compatGameQualityInfo is the fallback whenever the default index does not
 * point into that list. resetToken rewrites the token JSON with the stored sessionId, so
 * setSessionId must run first when that value is needed.
 */
package com.yd.elvetia.gameboxlib.impl.model;

import com.yd.elvetia.gameboxlib.impl.net.DeviceRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息实体类
 */
public class DeviceInfo implements Serializable {

    /**
     * Number of quality slots. parseJson requires at least this many presets and places them by
     * resolution level 0 to 2.
     */
    public static final int GAME_QUALITY_SIZE = 3;
    public final static int GAME_QUALITY_INDEX_LOW = 0;
    public final static int GAME_QUALITY_INDEX_MEDIUM = 1;
    public final static int GAME_QUALITY_INDEX_HIGH = 2;
    public final static int GAME_QUALITY_INDEX_UNKNOWN = -1;
    public final static int GAME_QUALITY_DEFAULT_INDEX = GAME_QUALITY_INDEX_MEDIUM;//默认中清
    /**
     * The type field stores the int codes, not the enum, and they are compared against
     * PHONE.getType() and GAME.getType().
     */
    public enum DeviceType {
        PHONE(1),
        GAME(0);

        DeviceType(int type) {
            this.type = type;
        }

        int type;
        public int getType() {
            return type;
        }
    }

    /**
     * 默认的质量
     * -1:未知,0:低清,1:中清,2:高清
     */
    private int defaultGameQualityIndex = GAME_QUALITY_INDEX_UNKNOWN;

    /**
     * 画面设置
     */
    private List<GameQualityInfo> gameQualityInfos = new ArrayList<>();
    /**
     * Separate list that only its setter fills; it is neither parsed nor written by buildJson.
     */
    private List<GameQualityInfo> serverQualityInfos = new ArrayList<>();
    /**
     * 兼容老版本的设备
     */
    private GameQualityInfo compatGameQualityInfo;
    /**
     * Never read from a response; it is only set from outside and merged into the token by
     * resetToken.
     */
    private String sessionId;

    /**
     * 设备ID
     */
    private String deviceId;
    /**
     * As DeviceManager reads it, 0 means granted and 1 with queue info means queued. Other values
     * are failures.
     */
    private int status;
    /**
     * 已使用时长
     */
    private int usedTime;
    /**
     * 设备总有效时长
     */
    private int totalTime;
    private String token;
    private int type;
    private int id;
    private int groupId;
    private QueueRankInfoInner queueInfo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUsedTime() {
        return usedTime;
    }

    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Both times zero counts as expired; e.g. usedTime 600 with totalTime 600 gives true.
     */
    public boolean isExpired() {
        return usedTime >= totalTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public GameQualityInfo getCompatGameQualityInfo() {
        return compatGameQualityInfo;
    }

    public GameQualityInfo getDefaultGameQuality() {
        // The index must fall inside the current list. An index of -1 (unknown), or any index past
        // the end of a short list, falls back to compatGameQualityInfo. An in-range slot may still
        // be null after parseJson.
        if (defaultGameQualityIndex >= 0 && defaultGameQualityIndex < gameQualityInfos.size()) {
            return gameQualityInfos.get(defaultGameQualityIndex);
        } else {
            return compatGameQualityInfo;
        }
    }

    public void setCompatGameQualityInfo(GameQualityInfo info) {
        this.compatGameQualityInfo = info;
    }

    public QueueRankInfoInner getQueueInfo() {
        return queueInfo;
    }

    public void setQueueInfo(QueueRankInfoInner queueInfo) {
        this.queueInfo = queueInfo;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "defaultGameQualityIndex=" + defaultGameQualityIndex +
                ", gameQualityInfos=" + gameQualityInfos +
                ", compatGameQualityInfo=" + compatGameQualityInfo +
                ", id=" + id +
                ", status=" + status +
                ", deviceId='" + deviceId + '\'' +
                ", token='" + token + '\'' +
                ", type=" + type +
                ", usedTime=" + usedTime +
                ", totalTime=" + totalTime +
                ", groupId=" + groupId +
                ", queueInfo=" + queueInfo +
                '}';
    }

    /**
     * Serialises the keys parseJson reads, so the result can be parsed back. id, groupId,
     * sessionId and the server list are not written and are lost in that round trip. A
     * JSONException stops the remaining puts, but the partly built object is still returned.
     */
    public String buildJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("defaultGameQualityIndex", defaultGameQualityIndex);
            json.put("deviceId", deviceId);
            json.put("status", status);
            json.put("usedTime", usedTime);
            json.put("totalTime", totalTime);
            json.put("token", token);
            json.put("type", type);

            if (compatGameQualityInfo != null) {
                json.put("defaultAppSetting", getGame2Json(compatGameQualityInfo));
            }

            if(queueInfo != null) {
                JSONObject queueJson = new JSONObject();
                queueJson.put("playQueueCount", queueInfo.playQueueCount);
                queueJson.put("queueRanking", queueInfo.queueRanking);
                queueJson.put("supportPlayQueue", queueInfo.supportPlayQueue);
                queueJson.put("queueWaitTime", queueInfo.queueWaitTime);
                json.put("queueInfo", queueJson);
            }

            // A null slot in the list becomes an empty JSON object, because getGame2Json writes
            // nothing for null.
            if (gameQualityInfos != null) {
                JSONArray qualityArray = new JSONArray();
                for (int i = 0; i < gameQualityInfos.size(); i++) {
                    qualityArray.put(getGame2Json(gameQualityInfos.get(i)));
                }
                json.put("appSettingList", qualityArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Maps a preset to the server key names: level from the resolution level, codeRate from the
     * bit rate, compactedType from the normalised compression type, then the drop-frame and
     * frame-rate bounds, and voiceStatus from sound. Null input gives an empty object.
     */
    public JSONObject getGame2Json(GameQualityInfo info) throws JSONException {
        JSONObject ret = new JSONObject();

        if (info != null) {
            ret.put("level", info.getResolutionLevel());
            ret.put("gop", info.getGOP());
            ret.put("codeRate", info.getBitRate());
            ret.put("compactedType", info.getCompressionType());
            ret.put("maxDropFrame", info.getMaxDescentFrame());
            ret.put("minDropFrame", info.getMinDescentFrame());
            ret.put("maxFrameRate", info.getMaxFrameRate());
            ret.put("minFrameRate", info.getMinFrameRate());
            ret.put("resolution", info.getResolutionLevel());
            ret.put("voiceStatus", info.getSound());
        }

        return ret;
    }

    /**
     * Missing keys fall back to org.json defaults, so an absent defaultGameQualityIndex becomes 0
     * (low) rather than -1, and absent strings become empty. A parse failure is printed, and
     * fields assigned before it keep their new values.
     */
    public void parseJson(String response) {
        try {
            JSONObject json = new JSONObject(response);

            deviceId = json.optString("deviceId");
            status = json.optInt("status");
            usedTime = json.optInt("usedTime");
            totalTime = json.optInt("totalTime");
            token = json.optString("token");
            type = json.optInt("type");
            defaultGameQualityIndex = json.optInt("defaultGameQualityIndex");

            JSONObject qualityJson = json.optJSONObject("defaultAppSetting");
            if (qualityJson != null) {
                compatGameQualityInfo = DeviceRequest.parseGameQualityInfoToken(qualityJson);
            }

            JSONObject queueJson = json.optJSONObject("queueInfo");
            if(queueJson != null) {
                QueueRankInfoInner queueRankInfo = new QueueRankInfoInner();
                queueRankInfo.queueWaitTime = queueJson.optInt("queueWaitTime");
                queueRankInfo.playQueueCount = queueJson.optInt("playQueueCount");
                queueRankInfo.queueRanking = queueJson.optInt("queueRanking");
                // A queue entry without this flag is treated as supporting the play queue.
                queueRankInfo.supportPlayQueue = queueJson.optBoolean("supportPlayQueue", true);
                queueRankInfo.queueWaitTime = queueJson.optInt("queueWaitTime");
                queueInfo = queueRankInfo;
            }

            JSONArray qualityArray = json.optJSONArray("appSettingList");
            // With no array, or fewer than three presets, the existing list is left unchanged.
            if (qualityArray != null && qualityArray.length() >= GAME_QUALITY_SIZE) {
                GameQualityInfo[] qualities = new GameQualityInfo[GAME_QUALITY_SIZE];
                for (int i = 0; i < qualityArray.length(); i++) {
                    JSONObject data = qualityArray.getJSONObject(i);
                    GameQualityInfo info = DeviceRequest.parseGameQualityInfoToken(data);

                    // 按清晰度等级放入对应位置
                    int index = info.getResolutionLevel();
                    if (index >= 0 && index < GAME_QUALITY_SIZE) {
                        qualities[index] = info;
                    }
                }
                setGameQualityInfos(new ArrayList<>(Arrays.asList(qualities)));
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills only the identity, timing, token and default-quality fields; type, queue info and the
     * preset list keep their previous values. With resetToken true, the token is rewritten right
     * after it is read.
     */
    public void parseCloudJson(String response, boolean resetToken) {
        try {
            JSONObject json = new JSONObject(response);

            deviceId = json.optString("deviceId");
            status = json.optInt("status");
            usedTime = json.optInt("usedTime");
            totalTime = json.optInt("totalTime");
            token = json.optString("token");
            if (resetToken) {
                resetToken();
            }

            defaultGameQualityIndex = json.optInt("defaultGameQualityIndex");

            JSONObject qualityJson = json.optJSONObject("defaultAppSetting");
            if (qualityJson != null) {
                compatGameQualityInfo = DeviceRequest.parseGameQualityInfoToken(qualityJson);
            }
       } catch (JSONException e) {
            e.printStackTrace();
       }
    }

    public int getDefaultGameQualityIndex() {
        return defaultGameQualityIndex;
    }

    public void setDefaultGameQualityIndex(int defaultGameQualityIndex) {
        this.defaultGameQualityIndex = defaultGameQualityIndex;
    }

    public List<GameQualityInfo> getGameQualityInfos() {
        return gameQualityInfos;
    }

    public void setGameQualityInfos(List<GameQualityInfo> gameQualityInfos) {
        this.gameQualityInfos = gameQualityInfos;
    }

    public List<GameQualityInfo> getServerGameQualityInfos() {
        return serverQualityInfos;
    }

    public void setServerGameQualityInfos(List<GameQualityInfo> gameQualityInfos) {
        this.serverQualityInfos = gameQualityInfos;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Requires token to be a JSON object string; otherwise the exception is printed and the token
     * is unchanged. userId is a random whole number between 0 and 100000 stored as a double, so
     * each call can give a different token.
     */
    public void resetToken() {
        try {
            JSONObject json = new JSONObject(token);
            json.put("sessionId", sessionId);
            json.put("userId", Math.ceil(Math.random() * 100000));

            token = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
