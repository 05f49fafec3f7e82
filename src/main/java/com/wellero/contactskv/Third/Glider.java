package com.wellero.contactskv.Third;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Adds nothing of its own and exists only as a concrete subclass of AppGlideModule.
 */
@GlideModule
public class Glider extends AppGlideModule {
}
