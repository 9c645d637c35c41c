/*
 * Subclasses Glide's RequestOptions so that chained option calls keep returning
 * GlideRequestOptions. It holds no state of its own. Each override calls the superclass method and
 * casts the result back. The casts hold because those methods return either this object or a clone
 * of it, and cloning keeps the subclass type.
 */
package com.belvivo.dataschool;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

/**
 * Request options whose chained calls return this type.
 */
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
	
	/**
	 * Returns this instead of a copy. After lock, Glide refuses further changes to this instance
	 * unless autoClone is set, in which case changes go to copies.
	 */
	@Override
	@NonNull
	public GlideRequestOptions lock() {
		super.lock();
		return this;
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions optionalCenterCrop() {
		// Like the other overrides, it adds no logic beyond narrowing the return type of the
		// superclass call.
		return (GlideRequestOptions) super.optionalCenterCrop();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions optionalFitCenter() {
		return (GlideRequestOptions) super.optionalFitCenter();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions optionalCenterInside() {
		return (GlideRequestOptions) super.optionalCenterInside();
	}

	/**
	 * After this, each change returns a modified copy and leaves this instance unchanged. That is
	 * why the chained methods carry CheckResult: their return value must be used.
	 */
	@Override
	@NonNull
	public GlideRequestOptions autoClone() {
		return (GlideRequestOptions) super.autoClone();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
		return (GlideRequestOptions) super.sizeMultiplier(multiplier);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions override(int value) {
		return (GlideRequestOptions) super.override(value);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions override(int width, int height) {
		return (GlideRequestOptions) super.override(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions priority(@NonNull com.bumptech.glide.Priority priority) {
		return (GlideRequestOptions) super.priority(priority);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions signature(@NonNull com.bumptech.glide.load.Key key) {
		return (GlideRequestOptions) super.signature(key);
	}

	@Override
	@CheckResult
	@NonNull
	public <Y> GlideRequestOptions set(@NonNull com.bumptech.glide.load.Option<Y> option, @NonNull Y value) {
		return (GlideRequestOptions) super.set(option, value);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions transform(@NonNull com.bumptech.glide.load.Transformation<Bitmap> transformation) {
		return (GlideRequestOptions) super.transform(transformation);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions diskCacheStrategy(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy cacheStrategy) {
		return (GlideRequestOptions) super.diskCacheStrategy(cacheStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions downsample(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
		return (GlideRequestOptions) super.downsample(downsampleStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions apply(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> options) {
		return (GlideRequestOptions) super.apply(options);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions decode(@NonNull Class<?> resourceClass) {
		return (GlideRequestOptions) super.decode(resourceClass);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions skipMemoryCache(boolean flag) {
		return (GlideRequestOptions) super.skipMemoryCache(flag);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions centerCrop() {
		return (GlideRequestOptions) super.centerCrop();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions placeholder(@DrawableRes int resourceId) {
		return (GlideRequestOptions) super.placeholder(resourceId);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions onlyRetrieveFromCache(boolean flag) {
		return (GlideRequestOptions) super.onlyRetrieveFromCache(flag);
	}

	@Override
	@CheckResult
	public GlideRequestOptions clone() {
		return (GlideRequestOptions) super.clone();
	}
}
