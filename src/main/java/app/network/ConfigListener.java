package app.network;

/**
 * Retrofit service interface of the analytics back end, created by ApiClient.
 */
interface ConfigListener {
}
