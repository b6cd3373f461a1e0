package minevel.userinfo;

import model.UserInfo;

/**
 * Provides the current user context.
 */
public interface UserInfoHolder {

    /**
     * Current user context.
     */
    public UserInfo getUserInfo();

}
