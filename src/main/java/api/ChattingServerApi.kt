package api

/**
 * Another name for ApiService, the app's one Retrofit interface.
 */
typealias ChattingServerApi = ApiService
