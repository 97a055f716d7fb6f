/*
 * Pairs a display label with an int state; only state 1 counts as enabled.
 */
package cn.xiaoneng.t2d.user.model;

public class ItemLabel
{
  public String label;
  private int state;

  public boolean isEnabled()  // 是否启用状态
  {
    return state == 1;
  }

  public String getLabel()  // 获取标签文本
  {
    return label;
  }
}
