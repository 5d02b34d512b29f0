/*
 * Resolves a textual call of the form @{provider.method(param)} into a call on an ApiProvider.
 * execute parses the expression in config and looks the provider up by name in providers. It then
 * fetches the parameter value from the ComponentContext by name, falling back to the config's
 * default. Method, value, request, context and the async flag are passed on. Any parsing or lookup
 * failure is logged and reported to the callback as null.
 */
package com.vallania.sdk.flow.api;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;

public class ApiRegistry {
    /**
     * Maps provider names, the part before the dot in an expression, to providers. The raw type
     * lets any value be stored, and lookups cast it to ApiProvider.
     */
    public final HashMap providers = new HashMap();

    private ApiRegistry() {
    }

    public static final ApiRegistry instance = new ApiRegistry();
    /**
     * INSTANCE and instance refer to the same single object.
     */
    public static final ApiRegistry INSTANCE = instance;

    public final void execute(ApiCallConfig config, ComponentContext context, ApiResultCallback callback) {
        try {
            String expression = config.expression;
            if (!expression.startsWith("@{") || !expression.endsWith("}")) {
                throw new IllegalArgumentException("Invalid API call format: " + expression);
            }
            // Strips the two-character prefix and the closing brace. For @{db.query(status)} this
            // leaves db.query(status), which the split below turns into db and query(status).
            expression = expression.substring(2, expression.length() - 1);
            String[] parts = expression.split("\\.");
            // An expression with no dot is rejected, and so is a parameter containing a dot,
            // because it yields more than two parts.
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid API call format: " + expression);
            }
            String providerName = parts[0];
            String methodAndParam = parts[1];

            // 分割方法名和参数
            String[] methodParts = methodAndParam.split("\\(");
            if (methodParts.length != 2) {
                throw new IllegalArgumentException("Invalid API call format: " + expression);
            }
            String methodName = methodParts[0];
            // query(status) splits at ( into query and status), and removing every ) leaves the
            // parameter name status.
            String paramName = methodParts[1].replace(")", "");

            // 获取对应的 Provider
            ApiProvider apiProvider = (ApiProvider) providers.get(providerName);

            if (apiProvider != null) {
                // 从上下文中获取参数值
                Object paramValue = context.get(paramName);

                // 如果参数值为空，使用默认值
                if (paramValue == null) {
                    // The default applies only when the context holds no non-null value under that
                    // name.
                    paramValue = config.getDefaultValue();
                }

                // 执行 API 调用
                apiProvider.execute(methodName, paramValue, config.request, context, config.async, callback);
            } else {
                throw new IllegalArgumentException("Unknown API provider: " + providerName);
            }
        } catch (Exception e) {
            // Exceptions thrown by the provider's execute also end up here. Unlike
            // DatabaseApiProvider, which passes the Throwable, this handler reports failure as a
            // null result.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "Failed to execute API call: " + config.expression, e);
            if (callback != null) {
                callback.onResult(null); // 返回错误
            }
        }
    }

    public final ApiProvider getApiProvider(String providerName) {
        try {
            return (ApiProvider) providers.get(providerName);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ApiRegistry] getApiProvider failed: ", e));
        }
        return null;
    }

    // execute and getApiProvider under the names the other versions call.
    public final void call(ApiCallConfig config, ComponentContext context, ApiResultCallback callback) { execute(config, context, callback); }
    /**
     * Each of these methods forwards its arguments unchanged, so all of them behave exactly like
     * execute or getApiProvider.
     */
    public final void executeApi(ApiCallConfig config, ComponentContext context, ApiResultCallback callback) { execute(config, context, callback); }
    public final void handleApiCall(ApiCallConfig config, ComponentContext context, ApiResultCallback callback) { execute(config, context, callback); }
    public final void invoke(ApiCallConfig config, ComponentContext context, ApiResultCallback callback) { execute(config, context, callback); }
    public final ApiProvider getProvider(String providerName) { return getApiProvider(providerName); }
}
