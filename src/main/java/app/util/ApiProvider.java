package app.util;

import app.api.ApiService;

import kr.pelvara.common.http.RetrofitManager;

public final class ApiProvider {
    /**
     * Returns the shared manager's chatting API, looked up through instance on every call.
     */
    public static final ApiService getApiService() {
        return RetrofitManager.instance.getChattingApi();
    }
}
