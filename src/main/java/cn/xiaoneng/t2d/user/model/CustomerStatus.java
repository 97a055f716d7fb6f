/*
 * Stores the agent's settings, each through its own setter, and has no getters. The string fields
 * stay null and the int fields stay 0 until their setter runs.
 */
package cn.xiaoneng.t2d.user.model;

/**
 * The agent's own settings from the "usersetting" part of the login reply.
 */
public class CustomerStatus
{
  private String shut = null;
  private String cut = null;
  private int audioOn = 0;
  private int forceOpenWindow = 0;
  private int lastReceiveMsgType = 0;
  private int tip = 0;

  public void setShut(String shut)
  {
    this.shut = shut;
  }

  public void setCut(String cut)
  {
    this.cut = cut;
  }

  public void setAudioOn(int audioOn)
  {
    this.audioOn = audioOn;
  }

  public void setForceOpenWindow(int forceOpenWindow)
  {
    this.forceOpenWindow = forceOpenWindow;
  }

  public void setLastReceiveMsgType(int lastReceiveMsgType)
  {
    this.lastReceiveMsgType = lastReceiveMsgType;
  }

  public void setTip(int tip)
  {
    this.tip = tip;
  }
}
