/*
 * Resolves call expressions of the form @{provider.method(arg)} to a registered ApiProvider and
 * forwards the call to it. call parses the expression, looks up the provider by name in the shared
 * providers map, and takes the argument from the ComponentContext, falling back to the config's
 * extras. It then hands everything to ApiProvider.execute. Parse or lookup failures are logged and
 * reported to the callback as a null result, while getApiProvider reads the same map directly.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;

public class ApiRegistry {
    /**
     * Single shared registry; the private constructor means every lookup goes through this
     * instance and its one providers map.
     */
    public static final ApiRegistry instance = new ApiRegistry();
    /**
     * Raw map from provider name (the text before the dot) to ApiProvider; a provider must be put
     * here before call can resolve it.
     */
    public final HashMap providers = new HashMap();

    private ApiRegistry() { }

    public final void call(ApiCallConfig apiCallConfig, ComponentContext componentContext, ApiResultCallback resultCallback) {
        try {
            /**
             * 解析参数, 格式: @{provider.method(arg)}
             */
            String apiCall = apiCallConfig.apiCall;
            if (!apiCall.startsWith("@{") || !apiCall.endsWith("}")) {
                throw new IllegalArgumentException("Invalid API call format: " + apiCall);
            }
            // Strips the two-character prefix and the closing brace, e.g.
            // "@{click.handleUrlClick(url)}" becomes "click.handleUrlClick(url)".
            String trimmedCall = apiCall.substring(2, apiCall.length() - 1);
            // Exactly one dot is accepted, so an argument containing a dot, such as (a.b), yields
            // three parts and is rejected.
            String[] apiParts = trimmedCall.split("\\.");
            if (apiParts.length != 2) {
                throw new IllegalArgumentException("Invalid API call format: " + trimmedCall);
            }
            String providerName = apiParts[0];
            String methodPart = apiParts[1];
            String[] methodParts = methodPart.split("\\(");
            if (methodParts.length != 2) {
                throw new IllegalArgumentException("Invalid API call format: " + trimmedCall);
            }
            String methodName = methodParts[0];
            // "handleUrlClick(url)" splits into "handleUrlClick" and "url)", and removing ")"
            // leaves argName "url"; empty parentheses give an empty argName.
            String argName = methodParts[1].replace(")", "");

            /**
             * 获取provider
             */
            ApiProvider provider = (ApiProvider) providers.get(providerName);
            if (provider == null) {
                throw new IllegalArgumentException("Unknown API provider: " + providerName);
            }

            /**
             * 组合方法参数,顺序: ComponentContext -> ApiCallConfig
             */
            Object methodArg = componentContext.get(argName);
            // A context value under argName wins; the config's extras are passed only when the
            // context has nothing under that name.
            if (methodArg == null) {
                methodArg = apiCallConfig.extras;
            }

            provider.execute(methodName, methodArg, apiCallConfig.payload, componentContext, apiCallConfig.silent, resultCallback);

        } catch (Exception e) {
            // Format errors, unknown providers and exceptions thrown synchronously from execute
            // all end here; a non-null callback then receives null instead of a result.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "Failed to execute API call: " + apiCallConfig.apiCall, e);
            if (resultCallback != null) {
                resultCallback.onResult(null);
            }
        }
    }

    public final ApiProvider getApiProvider(String providerName) {
        try {
            // Returns null when no provider is registered under the name, and also when the stored
            // value is not an ApiProvider and the cast throws.
            return (ApiProvider) providers.get(providerName);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ApiRegistry] getApiProvider failed: ", e));
        }

        return null;
    }
}
