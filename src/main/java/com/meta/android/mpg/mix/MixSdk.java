package com.meta.android.mpg.mix;

import android.app.Application;

import com.meta.android.mpg.mix.lifecycle.ActivityLifecycleManager;
import com.meta.android.mpg.mix.metaapp.MetaAppManager;
import com.meta.android.mpg.mix.phonelogin.PhoneLoginService;

/**
 * The game's one init call, made from its start before the login overlay opens.
 */
public final class MixSdk {
    private MixSdk() {
    }

    /**
     * 把 Application 交给需要它的单例；每次调用都换成新的 Application
     */
    public static void init(Application application) {
        // Must run before any registerCallback, phone login or MetaApp call, because those
        // singletons keep a null Application or context until then.
        ActivityLifecycleManager.getInstance().init(application);
        PhoneLoginService.getInstance().init(application);
        MetaAppManager.getInstance().init(application);
    }
}
