package app.util;

import api.ApiService;

import kr.pelvara.common.http.RetrofitManager;

public final class ApiProvider {
    /** The same service, for the Kotlin callers that read it as a property (one proxy made at class load). */
    public static final ApiService apiService = getApiService();
    public static final ApiService api = apiService;

    /**
     * Returns the shared manager's chatting API, looked up through instance on every call.
     */
    public static final ApiService getApiService() {
        return RetrofitManager.instance.getChattingApi();
    }
}
