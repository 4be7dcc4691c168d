package tasks;

import com.soltario.envelopes.PlansActivity;
import com.soltario.envelopes.PlansRefreshTask;
import com.soltario.util.RESTClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Fetches the plans (products) from the server off the main thread and hands them to the plans
 * screen; after the given number of failed attempts the screen shows its offline error.
 */
public class ProductFetchTask implements Runnable {
    private final PlansActivity activity;
    private final int attempts;
    private final String url;

    public ProductFetchTask(PlansActivity activity, int attempts, String url) {
        this.activity = activity;
        this.attempts = attempts;
        this.url = url;
    }

    @Override
    public void run() {
        for (int i = 0; i < attempts; i++) {
            try {
                final JSONObject products = new JSONObject(RESTClient.get(url));
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            activity.loadProducts(products);
                        } catch (JSONException e) {
                            activity.showOfflineError();
                        }
                    }
                });
                return;
            } catch (IOException | JSONException e) {
                // tried again below, up to attempts times
            }
        }
        activity.handler.post(new PlansRefreshTask(activity));
    }
}
