package app.network;

import android.content.Context;

import retrofit2.Retrofit;

public class ApiClient {
   private static volatile ConfigListener apiService;
   private static volatile ConfigListener backupApiService;

   public static void init(Context context) {
      apiService = new Retrofit.Builder()
         .f(NetworkConfig.getClient().build())
         .baseUrl("")
         .a(factory.ServiceFactory.create())
         .build()
         .create(ConfigListener.class);
      backupApiService = new Retrofit.Builder()
         .f(NetworkConfig.getClient().build())
         .baseUrl("")
         .a(factory.ServiceFactory.create())
         .build()
         .create(ConfigListener.class);
   }
}
