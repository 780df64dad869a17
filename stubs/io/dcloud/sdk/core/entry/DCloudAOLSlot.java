// Stand-in for the ad SDK's ad slot, which no registry here serves: it holds what its Builder sets.
package io.dcloud.sdk.core.entry;

public class DCloudAOLSlot {

    private String adpid;
    private String extra;
    private String userId;

    public String getAdpid() {
        return adpid;
    }

    public String getExtra() {
        return extra;
    }

    public String getUserId() {
        return userId;
    }

    public static class Builder {

        private final DCloudAOLSlot slot = new DCloudAOLSlot();

        public Builder adpid(String adpid) {
            slot.adpid = adpid;
            return this;
        }

        public Builder extra(String extra) {
            slot.extra = extra;
            return this;
        }

        public Builder userId(String userId) {
            slot.userId = userId;
            return this;
        }

        public DCloudAOLSlot build() {
            return slot;
        }
    }
}
