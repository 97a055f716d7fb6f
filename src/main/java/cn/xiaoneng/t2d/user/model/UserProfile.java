/*
 * Extends UserInfo with counters, scores, locale and display settings, plus visitor-list fields
 * such as user type, unread count and latest message. The one override, getPhone, prefers the
 * label of displayItem over the inherited phone. Every other member only stores and returns its
 * field.
 */
package cn.xiaoneng.t2d.user.model;

import cn.xiaoneng.util.ConfigData;
import cn.xiaoneng.util.TextCountDownTimer;

public class UserProfile extends UserInfo {
    private int loginCount = 0;         // 登录次数
    private int messageCount = 0;       // 消息数量
    /**
     * Language starts as "zh-CN", while bio and website start as empty strings rather than null.
     */
    private String language = "zh-CN";  // 语言偏好
    private String region = null;       // 地区
    private String timezone = null;     // 时区
    private int rank = 0;               // 排名
    /**
     * Score, points and credits start at -1; rank and the counts start at 0.
     */
    private int score = -1;             // 积分
    private int points = -1;            // 点数
    private int credits = -1;           // 信用额度
    private TextCountDownTimer extraInfo = null;  // 倒计时定时器
    private String bio = "";            // 个人简介
    private String website = "";        // 个人网站
    private ConfigData preferences = null;  // 配置偏好
    private UserBadge badge = null;     // 勋章
    private ItemLabel displayItem = null;  // 展示项
    private String userType = null;     // 访客类型
    private int unreadCount = 0;        // 未读消息数
    private String latestMessage = null;  // 最近一条消息

    @Override
    public String getPhone() {
        // Example: a displayItem in state 1 with label "VIP" makes this return "VIP"; a null item
        // or any other state returns the inherited phone field.
        return displayItem != null && displayItem.isEnabled() ? displayItem.getLabel() : phone;
    }

    public void setPreferences(ConfigData data) {   // 设置配置偏好
        preferences = data;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    /**
     * There is no setter for loginCount here, so it reads 0 unless changed from inside the class.
     */
    public int getLoginCount() {
        return loginCount;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int count) {
        messageCount = count;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public TextCountDownTimer getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(TextCountDownTimer extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Stored as given; nothing here keeps it in step with GlobalParams.unreadCount or the
     * recentcontact unreadcount column.
     */
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getLatestMessage() {
        return latestMessage;
    }

    public void setLatestMessage(String latestMessage) {
        this.latestMessage = latestMessage;
    }
}
