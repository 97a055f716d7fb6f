package cn.xiaoneng.t2d.user.model;

/**
 * The "enterinfo" part of the login reply: the agent's system URLs.
 */
public class DeviceInfo
{
  private SystemUrl systemUrl = null;

  public SystemUrl getSystemUrl()  // 获取系统地址
  {
    return systemUrl;
  }

  public void setSystemUrl(SystemUrl systemUrl)  // 设置系统地址
  {
    this.systemUrl = systemUrl;
  }
}
