/*
 * Holds the brand id that subclasses read in execute; attach is empty, so add has no effect.
 */
package app.sdk.task;

import app.sdk.infra.Request;

public abstract class BrandTask implements Request {
    protected String brandId;

    BrandTask() {}

    public void attach(BaseTask task) {

    }

    public void add(BaseTask task) {
        attach(task);
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }
}
