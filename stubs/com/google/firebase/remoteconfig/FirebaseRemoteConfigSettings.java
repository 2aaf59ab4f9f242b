// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: the fetch interval, which
// the stand-in FirebaseRemoteConfig has no server to apply to.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(long minimumFetchIntervalInSeconds) {
        this.minimumFetchIntervalInSeconds = minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        private long minimumFetchIntervalInSeconds;

        /**
         * setMinimumFetchIntervalInSeconds.
         */
        public Builder e(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        /**
         * build.
         */
        public FirebaseRemoteConfigSettings c() {
            return new FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds);
        }
    }
}
