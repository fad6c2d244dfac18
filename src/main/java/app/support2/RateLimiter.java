/*
 * Counts events per named bucket in static maps and reports when a bucket's count has reached its
 * limit. The limit is 5 unless recordWithLimit stored another.
 */
package app.support2;

import java.util.HashMap;
import java.util.Map;

public class RateLimiter{
    
    private static final Map<String, Integer> counts = new HashMap<>();
    private static final Map<String, Integer> limits = new HashMap<>();
    
    public static boolean isLimitReached(String bucket) {
        return AppUtils.firstNonNull(counts.get(bucket), 0) >=
               AppUtils.firstNonNull(limits.get(bucket), 5);
    }
    
    public static void decrement(String bucket) {
        counts.put(bucket, Math.max(0, AppUtils.firstNonNull(counts.get(bucket), 0) - 1));
    }
    
    public static void record(String bucket) {
        recordWithLimit(bucket, 5);
    }
    
    public static void recordWithLimit(String bucket, int maxCount) {
        counts.put(bucket, AppUtils.firstNonNull(counts.get(bucket), 0) + 1);
        
        // For a bucket with no stored limit, recordWithLimit("a", 5) stores nothing and
        // isLimitReached still compares against the default 5.
        if (maxCount != AppUtils.firstNonNull(limits.get(bucket), 5)){
            limits.put(bucket, maxCount);
        }
    }
}
