/*
 * Stand-in for the host platform's application parameter key: an application and an organisation.
 */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final String orgId;

    public AppParam(String appId, String orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOrgId() {
        return orgId;
    }
}
