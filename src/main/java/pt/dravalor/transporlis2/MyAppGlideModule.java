/*
 * Marks the app's Glide module for Glide's annotation processor.
 */
package pt.dravalor.transporlis2;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
