/*
 * Owns one lazily built OkHttpClient from which every caller derives its own builder. It installs
 * an updated TLS security provider before that client is first created. setApplication must be
 * called before the first getClient, because the install is skipped without an Application and is
 * not attempted again once the client exists.
 */
package app.network;

import android.app.Application;

import app.support2.Logger;
import app.support2.AppUtils;
import app.support2.BuildFlags;

import com.google.android.gms.security.ProviderInstaller;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;

public class NetworkConfig {
   private static final Map<Class<?>, Object> serviceCache = new HashMap<>();
   private static final AtomicBoolean flagEnabled = new AtomicBoolean(false);
   private static final AtomicBoolean tlsInitialized = new AtomicBoolean(false);
   private static final Object lock = new Object();
   private static Application application;
   private static OkHttpClient httpClient;

   private static void ensureClient() {
      // Holding the lock makes the null check and the creation one step, so concurrent first
      // callers build a single client.
      synchronized (lock) {
         if (httpClient == null) {
            initTls();
            httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
         }
      }
   }

   private static void initTls() {
      // Returns early when the build flag turns the provider off or an earlier attempt already
      // succeeded.
      if (!BuildFlags.installTlsProvider || tlsInitialized.get()) {
         return;
      }

      if (application != null) {
         try {
            // Install a security provider that supports TLS 1.2
            ProviderInstaller.installIfNeeded(application);

            SSLContext sslContext = SSLContext.getInstance("");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine(); // Test the configuration

            // Set only after every step above succeeded, so a failure leaves it false.
            tlsInitialized.set(true);
         } catch (Exception e) {
            Logger.logErrorWithThrowable(
               "BGNWebServiceInterface", "Failed to initialize TLSv1.2", e
            );
         }
      }
   }

   public static OkHttpClient.Builder getClient() {
      ensureClient();
      // newBuilder shares the client's connection pool and dispatcher but has its own interceptor
      // lists, so clearing them leaves the shared client untouched.
      OkHttpClient.Builder builder = httpClient.newBuilder();
      builder.interceptors().clear();
      builder.networkInterceptors().clear();
      return builder;
   }

   public static void setApplication(Application app) {
      application = app;
   }

   public static void setFlag(boolean value) {
      // Outside debuggable builds the flag is forced off, whatever the argument.
      if (AppUtils.isDebuggable()) {
         flagEnabled.set(value);
      } else {
         flagEnabled.set(false);
      }
   }
}
