package app.imaging;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: Glide's annotation processor generates app.imaging.GlideApp from it.
 */
@GlideModule
public final class MenutiumGlideModule extends AppGlideModule {
}
