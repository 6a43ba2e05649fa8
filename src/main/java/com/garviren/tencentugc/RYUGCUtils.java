/*
 * Checks a licence key against a remote authorisation service with a blocking HTTP GET and
 * remembers the application id the service returns.
 */
package com.garviren.tencentugc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RYUGCUtils {
    public static RYUGCUtils instance = null;
    /**
     * Base address; checkAuth appends the api path and the query string to it.
     */
    private String mAuthUrl = "https://ugc-auth.example";
    private String mApplicationId = "";

    public static RYUGCUtils getInstance() {
        if (instance == null) instance = new RYUGCUtils();
        return instance;
    }

    /**
     * Returns false without any request when packageName or licenceKey is missing; otherwise sends
     * the three options as query parameters, returns the status field of the JSON reply and stores
     * its applicationId as a side effect. Any exception, such as a network or parse failure, is
     * printed and yields false. The call blocks until the reply arrives.
     */
    public Boolean checkAuth(String api, JSONObject options) {
        if (!options.containsKey("packageName")) return false;
        if (!options.containsKey("licenceKey")) return false;

        String packageName = options.getString("packageName");
        String licenceKey = options.getString("licenceKey");
        String module = options.getString("module");
        String url = mAuthUrl + api + "?licenceKey=" + licenceKey + "&packageName=" + packageName + "&module=" + module;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        try {
            Response response = client.newCall(request).execute();
            JSONObject obj = JSON.parseObject(response.body().string());
            Boolean flag = obj.getBoolean("status");
            mApplicationId = obj.getString("applicationId");
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
