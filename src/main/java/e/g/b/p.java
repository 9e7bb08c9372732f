package e.g.b;

/**
 * The parameters monitoring starts with: the id of this installation of the app.
 */
public class p {
    private final String appInstallId;

    public p(String appInstallId) {
        this.appInstallId = appInstallId;
    }

    public String getAppInstallId() {
        return appInstallId;
    }
}
