/*
 * Pings each host entry in turn on a background thread with the system ping command, averaging the
 * reply times it prints. Entries are "label,address" strings, and each becomes a PingItem holding
 * the label, the address and either the average in milliseconds or a no-answer or error text. The
 * ping deadline starts at five seconds and is recomputed after every host from that host's
 * average.
 */
package ping;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.support2.AppUtils;

import com.valsalor.netoptimizer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import model.PingItem;

public class PingTask extends AsyncTask<String, Object, List<PingItem>> {
   private final ArrayList<PingItem> results;
   private final String[] hostEntries;
   private final boolean showProgress;
   private final String tag = "GetPing";
   private Process process;
   private Context context;


   public PingTask(Context context, String[] pingHosts, boolean showProgress) {
      this.results = new ArrayList<>();
      this.context = context;
      this.hostEntries = pingHosts;
      this.showProgress = showProgress;
   }

   @Override
   protected List<PingItem> doInBackground(String... strings) {
      int val;
      float returnVal = 0.0F;
      int computerPingConst = 5;
      char[] buffer = new char[4096];
      StringBuffer output = new StringBuffer();
      for (int i = 0; i < hostEntries.length; i++) {
         if (isCancelled()) {
            return results;
         }
         // When enabled, one local broadcast goes out per host before it is pinged, so a listener
         // can step a progress bar once per entry.
         if (showProgress) {
            //ShowProgress
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("detailed_scan_page_increase_progressbar"));
         }
         try {
            try {
               // Sends two echoes 0.2 seconds apart, with a deadline of computerPingConst seconds,
               // to field 1 of the entry.
               process = Runtime.getRuntime().exec("ping -i 0.2 -c 2 -w " + computerPingConst + " " + hostEntries[i].split(",")[1]);
               InputStream inputStream = process.getInputStream();
               InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
               BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
               try {
                  while ((val = bufferedReader.read(buffer)) > 0) {
                     output.append(buffer, 0, val);
                  }
               } finally {
                  // Runs even when reading throws, so the process and its streams are released
                  // first.
                  process.destroy();
                  bufferedReader.close();
                  process.getErrorStream().close();
               }
               String[] split = output.toString().split("\n");
               // A fresh buffer keeps the next host's output from being appended to this one.
               output = new StringBuffer();
               for (int k = 0; k < split.length; k++) {
                  new StringBuilder().append("").append(k).append("        ").append(split[k]);
               }
               int firstIndex = 1;
               float totalMulti = 0.0F;
               int packnumMulti = 0;
               while (firstIndex < 3) {
                  if (split[firstIndex].contains(" time=")) {
                     //Data e.g.: 64 bytes from 142.250.8.147: icmp_seq=1 ttl=128 time=92.4 ms
                     new StringBuilder().append("packnumMulti ").append(i).append(" --> ").append(split[firstIndex].split(" time=")[1].split(" ")[0]);
                     packnumMulti++;
                     // Takes the text after " time=" up to the next space, e.g. "time=92.4 ms"
                     // adds 92.4.
                     totalMulti = totalMulti + Float.parseFloat(split[firstIndex].split(" time=")[1].split(" ")[0]);
                  }
                  firstIndex++;
               }
               if (totalMulti > 0.0F && packnumMulti != 0) {
                  // e.g. replies of 92.4 and 95.6 give 188.0 / 2 = 94.0.
                  returnVal = totalMulti / ((float) packnumMulti);
                  new StringBuilder().append("return   ").append(returnVal);
                  new StringBuilder().append("total   ").append(totalMulti);
                  new StringBuilder().append("packet count   ").append(packnumMulti);
                  results.add(new PingItem(hostEntries[i].split(",")[0], hostEntries[i].split(",")[1], String.valueOf(returnVal)));
               } else {
                  results.add(new PingItem(hostEntries[i].split(",")[0], hostEntries[i].split(",")[1], context.getString(R.string.no_answer)));
                  returnVal = 0.0F;
               }
            } catch (IOException e) {
               e.printStackTrace();
               // Records an error item for this host and moves on; returnVal keeps its previous
               // value.
               results.add(new PingItem(hostEntries[i].split(",")[0], hostEntries[i].split(",")[1], context.getString(R.string.ping_error)));
            }
         } catch (Exception e) {
            // Any other exception abandons the remaining hosts and returns null instead of partial
            // results.
            return null;
         }
         new StringBuilder().append("Average: ").append(returnVal).append(" ms.");
         // Whole seconds of the average plus one, e.g. 94 ms gives 1 and 2500 ms gives 3; clampInt
         // then bounds it by 1 and the current deadline to set the next host's deadline.
         final int n = (int) (returnVal / 1000) + 1;
         computerPingConst = AppUtils.clampInt(n, 1, computerPingConst);
         new StringBuilder().append("Setting fastest ping as ").append(computerPingConst).append(" seconds.");
      }
      return results;
   }

   @Override
   protected void onPostExecute(List<PingItem> list) {
      super.onPostExecute(list);
      // Drops the Context reference once the run has finished.
      context = null;
      if (list != null) {
         new StringBuilder().append("list  ").append(list.toString());
      } else {
         Log.i(tag, "null list");
      }
   }
}
