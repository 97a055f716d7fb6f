/*
 * Plain bean of user fields that CustomerUser and UserProfile extend. Fields other than signature
 * are protected, so subclasses read them directly, as UserProfile.getPhone does with phone.
 * Strings start as null; gender, age and status start at -1, while level, type and last active
 * time start at 0. Accessors only store and return values, with no checks.
 */
package cn.xiaoneng.t2d.user.model;

public class UserInfo {
    /**
     * Private, so subclasses reach it only through getSignature and setSignature.
     */
    private String signature = null;

    protected String userId = null;       // 用户ID
    protected String phone = null;        // 手机号
    protected String address = null;      // 地址

    /**
     * -1 until set, the same default the recentcontact table gives its gender and age columns.
     */
    protected int gender = -1;            // 性别
    protected int age = -1;               // 年龄
    protected String city = null;         // 城市
    protected String country = null;      // 国家

    protected String occupation = null;   // 职业
    protected int level = 0;              // 用户等级
    /**
     * Starts at -1, unlike LoginUser.status, which starts at 1.
     */
    protected int status = -1;            // 状态
    protected long lastActiveTime = 0;    // 最后活跃时间

    protected String remarks = null;      // 备注信息
    protected int type = 0;               // 类型
    protected String name = null;         // 名称
    protected String userIcon = null;     // 头像地址
    protected String rawJson = null;      // 服务器下发的原始信息

    /**
     * Reads and writes the field called name; the accessor names differ from the field.
     */
    public String getUserName() {
        return name;
    }

    public void setUserName(String name) {
        this.name = name;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * The user's id; for an agent the composite id whose prefix LoginUser.loadFromLocal uses as
     * the key of the stored login.
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOccupation() {
        return occupation;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Reads and writes lastActiveTime, which is 0 until set; the accessors are named for recent
     * time.
     */
    public long getRecentTime() {
        return lastActiveTime;
    }

    public void setRecentTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    /**
     * The whole JSON the entry was parsed from: an agent's info as stored under
     * "currentuserinfo", a visitor's as stored in the guestuserinfo column.
     */
    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
