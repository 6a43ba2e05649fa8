/*
 * Checks ClassCacheHelper.getCached against the real kotlinx coroutines cache. It reads the static
 * cache field of ClassValueCtorCache by reflection and asks for the entry of
 * IllegalStateException. It expects a function that builds a new exception of the same class, with
 * the same message and the original as its cause. A second lookup must return that very function.
 */
package uni.plugin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric: kotlinx probes android.os.Build, which only the Android host can load. */
@RunWith(RobolectricTestRunner.class)
public class ClassCacheHelperTest {

    @Test
    @SuppressWarnings("unchecked")
    public void getCachedReturnsKotlinxConstructorThatCopiesTheException() throws Exception {
        Class<?> cacheClass = Class.forName("kotlinx.coroutines.internal.ClassValueCtorCache");
        Field field = cacheClass.getDeclaredField("cache");
        // setAccessible lets the read succeed whatever the field's access, and get(null) works
        // because the field is static.
        field.setAccessible(true);
        ClassValueCtorCache$cache$1 cache = (ClassValueCtorCache$cache$1) field.get(null);

        Function1<Throwable, Throwable> copier =
                (Function1<Throwable, Throwable>) ClassCacheHelper.getCached(cache, IllegalStateException.class);
        IllegalStateException original = new IllegalStateException("boom");
        Throwable copy = copier.invoke(original);

        assertEquals(IllegalStateException.class, copy.getClass());
        assertNotSame(original, copy);
        assertEquals("boom", copy.getMessage());
        assertSame(original, copy.getCause());
        // the same function comes back for the same class: it is cached
        assertSame(copier, ClassCacheHelper.getCached(cache, IllegalStateException.class));
    }
}
