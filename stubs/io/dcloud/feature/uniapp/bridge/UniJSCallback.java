package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for uni-app's runtime (not served): the JS callback handed to a plugin method. invoke
 * answers once; invokeAndKeepAlive keeps the callback for later events.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
