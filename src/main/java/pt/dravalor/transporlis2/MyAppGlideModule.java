package pt.dravalor.transporlis2;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Empty subclass of Glide's AppGlideModule that adds no configuration of its own.
 */
public final class MyAppGlideModule extends AppGlideModule {
}
