/*
 * Keeps the current UserInfo in memory and replaces it wholesale on each change: every setter
 * builds a new value from the current one and passes it to update, which stores it and hands it to
 * the writer.
 */
package minevel.userinfo;

import bf.K_2;

import java.util.Map;

import model.UserInfo;

import storage.DataWriter;

/**
 * Holds and updates the latest [UserInfo] value and writes each update out.
 */
public final class UserInfoStore implements UserInfoTracker {

    public final DataWriter writer;

    public UserInfo userInfo;

    public UserInfoStore(DataWriter dataWriter) {
        this.writer = dataWriter;
        // Starts from the same default value the no-op tracker returns, so reads before any setter
        // see defaults rather than null.
        this.userInfo = new UserInfo(null, null, null, null, null, 31, null);
    }

    @Override
    public void setUserId(String userId) {
        update(
            UserInfo.copy$default(userInfo, userId, null, null, null, null, 30, null)
        );
    }

    @Override
    public UserInfo getUserInfo() {
        return this.userInfo;
    }

    /**
     * Assigns before writing, so getUserInfo already returns the new value even if the write
     * throws.
     */
    public final void update(UserInfo newUserInfo) {
        this.userInfo = newUserInfo;
        this.writer.write(newUserInfo);
    }

    @Override
    public void setProperties(Map properties) {
        UserInfo current = this.userInfo;
        update(
            UserInfo.copy$default(current, null, null, null, null, K_2.o(current.getProperties(), properties), 15, null)
        );
    }

    @Override
    public void setSessionInfo(
        String sessionId,
        String sessionName,
        String sessionType,
        Map extraInfo
    ) {
        update(
            UserInfo.copy$default(userInfo, null, sessionId, sessionName, sessionType, K_2.t(extraInfo), 1, null)
        );
    }
}
