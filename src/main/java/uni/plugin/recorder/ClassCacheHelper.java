/*
 * Returns whatever the given kotlinx coroutines ClassValueCtorCache$cache$1 instance's get call
 * gives back for the supplied class, so callers can read that cache directly.
 */
package uni.plugin.recorder;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final class ClassCacheHelper {
    public static Object getCached(ClassValueCtorCache$cache$1 ctorCache, Class clazz) {
        return ctorCache.get(clazz);
    }
}
