package com.belvivo.dataschool;

/**
 * Glide configuration.
 */
public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule
{
}
