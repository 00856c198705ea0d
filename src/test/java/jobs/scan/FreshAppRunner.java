package jobs.scan;

import java.lang.reflect.Field;
import java.util.Map;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;

/**
 * Runs each test in a sandbox of its own, as Android starts the app in a new process: the app's
 * singletons and static fields (preferences cache, connection state, splash flag ...) left by an
 * earlier test would otherwise carry over, which a second start on a device never sees.
 * Caution: a JNI library loads in one class loader only. A second sandbox that reaches PDF/PDFCreator
 * (libNative_Jpeg2PDF) gets UnsatisfiedLinkError there, and PDFCreator's static block then calls
 * System.exit(1), ending the whole test JVM. The scanner tests no longer use this runner.
 */
public class FreshAppRunner extends RobolectricTestRunner {

    public FreshAppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected AndroidSandbox getSandbox(FrameworkMethod method) {
        try {
            Field f = RobolectricTestRunner.class.getDeclaredField("sandboxManager");
            f.setAccessible(true);
            Object manager = f.get(this);
            Field cache = manager.getClass().getDeclaredField("sandboxesByKey");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(manager)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return super.getSandbox(method);
    }
}
