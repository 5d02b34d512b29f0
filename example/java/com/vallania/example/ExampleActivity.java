package com.vallania.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.InitConfiguration;
import com.dravivan.sdk.core.DravivanAds;
import com.dravivan.sdk.core.InitCallback;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host app: one screen that calls the SDK's public API and prints each callback it
 * gets (to stdout and to a TextView). Each job adds its step as one method here, called by
 * {@link ExampleHost}.
 */
public class ExampleActivity extends Activity {

    /** Every line printed, in order; the runner and tests read it. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private TextView console;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        console = new TextView(this);
        root.addView(console);
        setContentView(root);
    }

    /** Step: DravivanAds.init with the given app key. */
    public void initSdk(String appKey) {
        print("DravivanAds.init(appKey=\"" + appKey + "\")");
        InitConfiguration configuration = new InitConfiguration.Builder()
                .setAppKey(appKey)
                .setLogEnable(true)
                .build();
        DravivanAds.init(this, configuration, new InitCallback() {
            @Override
            public void onSuccess() {
                print("InitCallback.onSuccess isInit=" + DravivanAds.isInit()
                        + " sdk=" + DravivanAds.getSDKName() + " " + DravivanAds.getSDKVersion());
            }

            @Override
            public void onError(ComponentError error) {
                print("InitCallback.onError code=" + error.getErrorCode() + " message=" + error.getMessage());
            }
        });
    }

    /** True once a printed line starts with the prefix. */
    public boolean saw(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public void print(String line) {
        events.add(line);
        System.out.println("  [example] " + line);
        if (console != null) {
            console.append(line + "\n");
        }
    }
}
