/*
 * Checks that each helper in ExternalSyntheticApiModelOutline0Kt builds or sets the object its
 * name says, such as a notification builder on a given channel, a joiner or an int stream. The
 * helpers are imported statically from kotlin.streams.jdk8, so the nested Runner widens
 * Robolectric's class loading to let them run inside the sandbox with the Android classes they
 * touch.
 */
package com.gallalor.reeline;

import static kotlin.streams.jdk8.ExternalSyntheticApiModelOutline0Kt.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.StringJoiner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

@RunWith(KotlinHelpersTest.Runner.class)
public class KotlinHelpersTest extends AppTest {
    // Robolectric never loads kotlin.* classes into its sandbox; this runner also takes the helpers' file.
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
            return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                    b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                    b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
                @Override
                public boolean shouldAcquire(String name) {
                    // Acquiring a class means the sandbox loader defines it itself, so it links
                    // against the sandbox's Android classes rather than those of the outer loader;
                    // every other name keeps the default decision.
                    return name.startsWith("kotlin.streams.jdk8.ExternalSyntheticApiModelOutline") || super.shouldAcquire(name);
                }

                @Override
                public boolean equals(Object other) {
                    // Robolectric compares configurations when deciding whether a sandbox can be
                    // reused. Requiring the same class keeps this one from matching a plain
                    // configuration that has equal lists but lacks the extra acquire rule.
                    return other != null && other.getClass() == getClass() && super.equals(other);
                }
            };
        }
    }

    @Test
    public void helpersReturnTheObjectsTheyName() {
        assertEquals("reeline", newNotificationBuilder(app, "reeline").build().getChannelId());
        assertNotNull(newSurfaceTexture(false));
        assertNotNull(newAltitudeConverter());
        // The test expects the second argument, 3, back as the column count, and the flag back as
        // hierarchical.
        AccessibilityNodeInfo.CollectionInfo info = newCollectionInfo(2, 3, true);
        assertEquals(3, info.getColumnCount());
        assertTrue(info.isHierarchical());
        ClassValue<String> names = new ClassValue<String>() {
            @Override
            protected String computeValue(Class<?> type) {
                return type.getSimpleName();
            }
        };
        // The ClassValue computes the simple name, so the value looked up for String.class is
        // "String".
        assertEquals("String", lookupCachedConstructor(names, String.class));
        StringJoiner joiner = newStringJoiner(", ", "[", "]");
        // With nothing added, the joiner shows only its prefix and suffix.
        assertEquals("[]", joiner.toString());
        assertEquals("[a, b]", joiner.add("a").add("b").toString());
        assertFalse(newCompletableFuture().isDone());
        // The stream of 1, 2 and 3 must sum to 6.
        assertEquals(6, streamOf(new int[]{1, 2, 3}).sum());
        noOp();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        // An activity launched by Robolectric is not expected to be in multi-window mode.
        assertFalse(isActivityInMultiWindow(activity));
    }
}
