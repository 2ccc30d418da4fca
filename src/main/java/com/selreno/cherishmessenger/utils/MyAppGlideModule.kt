package com.selreno.cherishmessenger.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * This class is to indicate that the app relies on Glide's generated API
 */
@GlideModule
class MyAppGlideModule : AppGlideModule()
