/*
 * Builds two Retrofit implementations of ConfigListener, one for the primary base URL and one for
 * the backup base URL, both read from string resources. Each gets its own client from
 * NetworkConfig.getClient and uses Gson conversion. The fields stay null until init runs.
 */
package app.network;

import android.content.Context;

import com.valsalor.netoptimizer.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
   /**
    * Volatile, so a service assigned by init on one thread is visible to other threads.
    */
   private static volatile ConfigListener apiService;
   private static volatile ConfigListener backupApiService;

   public static void init(Context context) {
      apiService = new Retrofit.Builder()
         .client(NetworkConfig.getClient().build())
         .baseUrl(context.getString(R.string.api_base_url))
         .addConverterFactory(GsonConverterFactory.create())
         .build()
         .create(ConfigListener.class);
      backupApiService = new Retrofit.Builder()
         .client(NetworkConfig.getClient().build())
         .baseUrl(context.getString(R.string.api_backup_base_url))
         .addConverterFactory(GsonConverterFactory.create())
         .build()
         .create(ConfigListener.class);
   }
}
