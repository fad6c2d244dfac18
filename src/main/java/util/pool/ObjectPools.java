/*
 * Builds pools that hand out recycled objects and create new ones through a factory when the pool
 * is empty. Every pool is wrapped in FactoryPool, which runs a resetter on release. For Poolable
 * objects it keeps the recycled flag in step: true while pooled, false once acquired. List pools
 * clear each list on release; other pools use a resetter that does nothing.
 */
package util.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class ObjectPools {
   private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
      @Override
      public void reset(Object obj) {
      }
   };

   private static <T extends Poolable> Pools.Pool<T> wrapWithDefaultResetter(
      Pools.Pool<T> pool, Factory<T> factory
   ) {
      return wrapPool(pool, factory, defaultResetter());
   }

   private static <T> Pools.Pool<T> wrapPool(
      Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter
   ) {
      return new FactoryPool<>(pool, factory, resetter);
   }

   private static <T> Resetter<T> defaultResetter() {
      // The unchecked cast cannot fail when used, because the shared resetter never touches its
      // argument.
      return (Resetter<T>) NO_OP_RESETTER;
   }

   public static <T extends Poolable> Pools.Pool<T> createPool(
      int maxSize, Factory<T> factory
   ) {
      return wrapWithDefaultResetter(new androidx.core.util.g_2<T>(maxSize), factory);
   }

   public static <T> Pools.Pool<List<T>> createDefaultListPool() {
      // A list pool that holds up to 20 lists.
      return createListPool(20);
   }

   public static <T> Pools.Pool<List<T>> createListPool(int maxSize) {
      return wrapPool(
         new androidx.core.util.g_2<List<T>>(maxSize),
         new Factory<List<T>>() {
            @Override
            public List<T> create() {
               return new ArrayList<T>();
            }
         },
         new Resetter<List<T>>() {
            @Override
            public void reset(List<T> list) {
               list.clear();
            }
         }
      );
   }

   public interface Factory<T> {
      T create();
   }

   public interface Resetter<T> {
      void reset(T value);
   }

   public interface Poolable {
      PoolState getState();
   }

   private static final class FactoryPool<T> implements Pools.Pool<T> {
      private final Pools.Pool<T> pool;
      private final Factory<T> factory;
      private final Resetter<T> resetter;

      FactoryPool(
         Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter
      ) {
         this.pool = pool;
         this.factory = factory;
         this.resetter = resetter;
      }

      @Override
      public boolean release(T instance) {
         // The object is marked and reset before the inner pool decides whether to keep it, so a
         // rejected instance is also left marked recycled and reset. The return value reports
         // whether it was kept.
         if (instance instanceof Poolable) {
            ((Poolable) instance).getState().setRecycled(true);
         }
         resetter.reset(instance);
         return pool.release(instance);
      }

      @Override
      public T acquire() {
         T result = pool.acquire();
         // When the inner pool is empty, acquire falls back to the factory, so it returns an
         // object whenever the factory does.
         if (result == null) {
            result = factory.create();
            if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
               StringBuilder sb = new StringBuilder();
               sb.append("Created new ").append(result.getClass());
            }
         }
         if (result instanceof Poolable) {
            ((Poolable) result).getState().setRecycled(false);
         }
         return result;
      }
   }
}
