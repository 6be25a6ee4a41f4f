/*
 * Checks SWCThreadPoolFactory by reflection. Each public static no-argument method is treated as a
 * pool getter: it must return the same instance on a second call and run a submitted task
 * returning the getter's name within ten seconds. A second test starts the factory's main in a
 * separate JVM and requires exit code 0 within a minute.
 */
package kd.swc.hsbp.business.threadpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.threads.ThreadPool;

class SWCThreadPoolFactoryTest {

    @Test
    void everyGetterHandsOutOneWorkingPool() throws Exception {
        int pools = 0;
        for (Method getter : SWCThreadPoolFactory.class.getMethods()) {
            // getMethods also returns Object's public methods, but those are not static, so this
            // filter leaves only the factory's static getters.
            if (!Modifier.isStatic(getter.getModifiers()) || getter.getParameterCount() != 0) {
                continue;
            }
            Object pool = getter.invoke(null);
            assertSame(pool, getter.invoke(null), getter.getName());
            String name = getter.getName();
            // A getter may return the platform ThreadPool or a plain ExecutorService, and both
            // take a Callable.
            Object result = pool instanceof ThreadPool ? ((ThreadPool) pool).submit(() -> name).get(10, TimeUnit.SECONDS)
                    : ((ExecutorService) pool).submit(() -> name).get(10, TimeUnit.SECONDS);
            assertEquals(name, result);
            pools++;
        }
        // Pins the getter count at 47, so adding or removing a static no-argument method needs
        // this number changed.
        assertEquals(47, pools);
    }

    @Test
    void mainRunsOnTheCommonPoolAndTheJvmExits() throws Exception {
        // Prefers the class path that Surefire reports, falling back to the running JVM's own
        // class path.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", classPath, SWCThreadPoolFactory.class.getName()).inheritIO().start();
        // waitFor returns false on timeout, which fails here before exitValue could throw on a
        // still-running process.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }
}
