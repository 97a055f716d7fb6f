package cn.xiaoneng.t2d.user.model;

/**
 * Customer profile parsed from the "currentuserinfo" preference; its inherited user id is what
 * LoginUser splits into the login key. Device and status stay null until set, so callers of
 * getCustomerDevice must handle null.
 */
public class CustomerUser extends UserInfo
{
  private String customerId = null;
  private String customerName = null;
  private String customerIcon = null;
  private String customerInfo = null;
  private DeviceInfo customerDevice = null;
  private CustomerStatus customerStatus = null;

  public void setCustomerId(String customerId)  // 设置客户ID
  {
    this.customerId = customerId;
  }

  public String getCustomerName()  // 获取客户名称
  {
    return customerName;
  }

  public void setCustomerName(String customerName)  // 设置客户名称
  {
    this.customerName = customerName;
  }

  public String getCustomerIcon()  // 获取客户图标
  {
    return customerIcon;
  }

  public void setCustomerIcon(String customerIcon)  // 设置客户图标
  {
    this.customerIcon = customerIcon;
  }

  public void setCustomerInfo(String customerInfo)  // 设置客户附加信息
  {
    this.customerInfo = customerInfo;
  }

  public DeviceInfo getCustomerDevice()  // 获取设备信息
  {
    return customerDevice;
  }

  public void setCustomerDevice(DeviceInfo customerDevice)  // 设置设备信息
  {
    this.customerDevice = customerDevice;
  }

  public void setCustomerStatus(CustomerStatus customerStatus)  // 设置状态
  {
    this.customerStatus = customerStatus;
  }
}
