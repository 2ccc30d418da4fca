/*
 * A JUnit runner built on Robolectric's runner that injects its own test environment class. The
 * runner binds `TestEnvironmentSpec` to `Env`, so every sandbox is built from `Env` instead of the
 * default environment. `Env` is the stock `AndroidTestEnvironment` with content provider
 * installation turned on. Tests opt in with `@RunWith(AppRunner::class)`.
 */
package com.selreno.cherishmessenger;

import javax.inject.Named;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/** Robolectric as Android runs the app: the manifest's content providers are created before Application.onCreate. */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        // The injector constructs `Env` itself from the named SDK bindings and the provider and
        // plugin arrays, so `Env`'s constructor must keep exactly this parameter list and these
        // `@Named` qualifiers.
        super(testClass, defaultInjector().bind(AndroidSandbox.TestEnvironmentSpec.class,
                new AndroidSandbox.TestEnvironmentSpec(Env.class)).build());
    }

    public static class Env extends AndroidTestEnvironment {
        public Env(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                   ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] plugins) {
            super(runtimeSdk, compileSdk, shadowProviders, plugins);
            // This is set after the parent constructor, because the flag lives in the parent's
            // state.
            setInstallContentProviders(true);
        }
    }
}
