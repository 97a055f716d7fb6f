package cn.xiaoneng.t2d.user.model;

/**
 * A visitor's trail ("usertrail"): province and city come as numeric text and are read back as
 * numbers, -1 when absent or not a number, the unset value of the fields they go to.
 */
public class UserBadge
{
  private String province = null;
  private String city = null;
  private String source = null;

  public int getProvince()  // 省份
  {
    return toInt(province);
  }

  public void setProvince(String province)
  {
    this.province = province;
  }

  public int getCity()  // 城市
  {
    return toInt(city);
  }

  public void setCity(String city)
  {
    this.city = city;
  }

  public String getSource()  // 来源
  {
    return source;
  }

  public void setSource(String source)
  {
    this.source = source;
  }

  private static int toInt(String value)
  {
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (Exception e)
    {
      return -1;
    }
  }
}
