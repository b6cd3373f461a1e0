/*
 * Tracker that keeps nothing: setters discard their input and getUserInfo builds a fresh default
 * UserInfo on each call, so no stored state ever shows through.
 */
package minevel.userinfo;

import java.util.Map;

import model.UserInfo;

/**
 * No-op implementation of [UserInfoTracker].
 */
public final class NoOpUserInfoStore implements UserInfoTracker {

    @Override
    public UserInfo getUserInfo() {
        return new UserInfo(null, null, null, null, null, 31, null);
    }

    @Override
    public void setUserId(String userId) {
        // no-op
    }

    @Override
    public void setProperties(Map properties) {
        // no-op
    }

    @Override
    public void setSessionInfo(
        String sessionId,
        String sessionName,
        String sessionType,
        Map extraInfo
    ) {
        // no-op
    }
}
