/*
 * Carries one agent's login: server addresses, credentials, token, device and status fields.
 * loadFromLocal rebuilds it from preferences. It parses "currentuserinfo" into a CustomerUser,
 * cuts that user's id at "_ISME9754_T2D_" with GlobalParams.decodeUserId, and parses the login
 * JSON stored under the resulting prefix. It then overlays the separately stored machine id and
 * version. Each failed step yields an empty LoginUser instead of null.
 */
package cn.xiaoneng.t2d.user;

import android.content.Context;

import cn.xiaoneng.t2d.global.GlobalParams;
import cn.xiaoneng.t2d.parser.JsonParser;
import cn.xiaoneng.t2d.user.model.CustomerUser;
import cn.xiaoneng.util.Logger;
import cn.xiaoneng.util.PrefsStore;

public class LoginUser
{
  public String serverAddress = null;
  public String tchatServer = null;
  public String crmServer = null;
  public String manageServer = null;
  public String fileServer = null;
  public String trailServer = null;
  public String xpushImServer = null;
  public String xpushThirdPushServer = null;
  public String t2dStatus = null;
  public String pureUserId = null;
  public String userId = null;
  public String siteId = null;
  public String password = null;
  public String signedPassword = null;
  public String userIcon = null;
  public int status = 1;
  public String userToken = null;
  public String appVersion = null;
  public String machineId = null;
  public boolean isOnline = false;
  public int encryption = 0;
  public int remember = 0;
  public String loginTime = null;
  /**
   * Only set through setCustomerUser; loadFromLocal parses a CustomerUser but does not attach it.
   */
  private CustomerUser customerUser = null;

  public static LoginUser loadFromLocal(Context context, String prefsName)
  {
    // Returned unchanged when any step fails, so callers always get an object and must check its
    // fields.
    LoginUser loginuser = new LoginUser();
    PrefsStore prefsstore = new PrefsStore(context, prefsName);
    if (prefsstore.isAvailable(context, prefsName))
    {
      if (prefsstore.contains("currentuserinfo"))
      {
        // The customer user id carries the composite id; the part before "_ISME9754_T2D_" is the
        // preference key under which the login JSON is stored. A blank entry gives no customer.
        CustomerUser customer = loadCustomerFromLocal(prefsstore.getString("currentuserinfo"));
        String userID = customer == null ? null : customer.getUserId();
        if (userID != null && userID.trim().length() > 0)
        {
          String siteID = GlobalParams.getInstance().decodeUserId(userID, "_ISME9754_T2D_");
          Logger.debug("LoginUser # getLoginUserFromLocal # siteID: " + siteID);
          // A blank prefix, for example from an id that begins with the separator, or a prefix
          // with no stored entry ends the load here.
          if (siteID == null || siteID.trim().length() <= 0 || !prefsstore.contains(siteID))
          {
            return loginuser;
          }
          LoginUser storedUser = JsonParser.parseLoginUser(prefsstore.getString(siteID), userID);
          if (storedUser == null)
          {
            return loginuser;
          }
          // siteId receives that key prefix and userId the full composite id,
          // overwriting whatever the JSON held.
          storedUser.siteId = siteID;
          storedUser.userId = userID;
          // Both keys are optional; when absent, the values parsed from the JSON stay.
          if (prefsstore.contains("machineid"))
          {
            storedUser.machineId = prefsstore.getString("machineid");
          }
          if (prefsstore.contains("version"))
          {
            storedUser.appVersion = prefsstore.getString("version");
          }
          loginuser = storedUser;
        }
      }
    }
    return loginuser;
  }

  public static CustomerUser loadCustomerFromLocal(String currentCustomerUser)
  {
    Logger.debug("LoginUser # getCustomerUserFromLocal # currentCustomerUser: " + currentCustomerUser);
    // Null, empty or whitespace-only input returns null without calling the parser.
    return currentCustomerUser == null || currentCustomerUser.trim().length() <= 0 ? null : JsonParser.parseCustomerUser(currentCustomerUser);
  }

  public CustomerUser getCustomerUser()
  {
    return customerUser;
  }

  public void setCustomerUser(CustomerUser customerUser)
  {
    this.customerUser = customerUser;
  }

  public boolean hasTcpServers()
  {
    return serverAddress != null && tchatServer != null &&
           serverAddress.startsWith("tcp") && tchatServer.startsWith("tcp");
  }
}
