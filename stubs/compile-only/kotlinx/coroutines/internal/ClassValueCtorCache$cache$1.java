package kotlinx.coroutines.internal;

/**
 * Compile-only declaration of kotlinx-coroutines' anonymous cache class, which javac cannot see
 * in the jar. javac reads it from -sourcepath with -implicit:none and writes no class file: the
 * real class from kotlinx-coroutines-core-jvm runs.
 */
public final class ClassValueCtorCache$cache$1 extends ClassValue<Object> {
    @Override
    protected Object computeValue(Class<?> type) {
        throw new UnsupportedOperationException("compile-only");
    }
}
