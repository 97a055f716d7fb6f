/*
 * Stores six templates as plain strings. Each getter returns its setter's last value unchanged, or
 * null before any set, and no placeholder is filled here.
 */
package cn.xiaoneng.t2d.user.model;

/**
 * The agent's system URL templates from the login reply, with {userid}, {siteid} and {token}
 * fields the callers fill.
 */
public class SystemUrl
{
  private String untreatedLeaveMsgNum = null;
  private String chatSummary = null;
  private String submitChatSummary = null;
  private String customSmile = null;
  private String fastReply = null;
  private String visitorSource = null;

  /**
   * Getter names add "Url" and setter names don't. For example, setUntreatedLeaveMsgNum pairs with
   * getUntreatedLeaveMsgNumUrl, and the same holds for every other field.
   */
  public String getUntreatedLeaveMsgNumUrl()  // 未处理留言数
  {
    return untreatedLeaveMsgNum;
  }

  public void setUntreatedLeaveMsgNum(String untreatedLeaveMsgNum)
  {
    this.untreatedLeaveMsgNum = untreatedLeaveMsgNum;
  }

  public String getChatSummaryUrl()  // 咨询总结
  {
    return chatSummary;
  }

  public void setChatSummary(String chatSummary)
  {
    this.chatSummary = chatSummary;
  }

  public String getSubmitChatSummaryUrl()  // 提交咨询总结
  {
    return submitChatSummary;
  }

  public void setSubmitChatSummary(String submitChatSummary)
  {
    this.submitChatSummary = submitChatSummary;
  }

  public String getCustomSmileUrl()  // 自定义表情
  {
    return customSmile;
  }

  public void setCustomSmile(String customSmile)
  {
    this.customSmile = customSmile;
  }

  public String getFastReplyUrl()  // 快捷回复
  {
    return fastReply;
  }

  public void setFastReply(String fastReply)
  {
    this.fastReply = fastReply;
  }

  public String getVisitorSourceUrl()  // 访客来源
  {
    return visitorSource;
  }

  public void setVisitorSource(String visitorSource)
  {
    this.visitorSource = visitorSource;
  }
}
