package com.belvivo.dataschool;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

/**
 * Request options whose chained calls return this type.
 */
public final class GlideRequestOptions extends com.bumptech.glide.q.f implements Cloneable {
	
	/**
	 * Glide options subclass whose overrides only narrow the return type so chained calls keep
	 * this type.
	 */
	@Override
	@NonNull
	public GlideRequestOptions E() {
		// This override returns this after the super call instead of casting the result, so it
		// always gives back the same instance.
		super.E();
		return this;
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions F() {
		// The casts assume the superclass returns this instance or a clone of it, both of this
		// class.
		return (GlideRequestOptions) super.F();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions G() {
		return (GlideRequestOptions) super.G();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions H() {
		return (GlideRequestOptions) super.H();
	}

	@Override
	@NonNull
	public GlideRequestOptions a() {
		return (GlideRequestOptions) super.a();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
		return (GlideRequestOptions) super.a(multiplier);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(int value) {
		return (GlideRequestOptions) super.a(value);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(int width, int height) {
		return (GlideRequestOptions) super.a(width, height);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(@NonNull com.bumptech.glide.g priority) {
		return (GlideRequestOptions) super.a(priority);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(@NonNull com.bumptech.glide.load.g key) {
		return (GlideRequestOptions) super.a(key);
	}

	@Override
	@CheckResult
	@NonNull
	public <Y> GlideRequestOptions a(@NonNull com.bumptech.glide.load.h<Y> option, @NonNull Y value) {
		return (GlideRequestOptions) super.a(option, value);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(@NonNull com.bumptech.glide.load.m<Bitmap> transformation) {
		return (GlideRequestOptions) super.a(transformation);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(@NonNull com.bumptech.glide.load.o.j cacheStrategy) {
		return (GlideRequestOptions) super.a(cacheStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(@NonNull com.bumptech.glide.load.q.d.l downsampleStrategy) {
		return (GlideRequestOptions) super.a(downsampleStrategy);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(@NonNull com.bumptech.glide.q.a_2<?> options) {
		return (GlideRequestOptions) super.a(options);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(@NonNull Class<?> resourceClass) {
		return (GlideRequestOptions) super.a(resourceClass);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions a(boolean flag) {
		return (GlideRequestOptions) super.a(flag);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions b() {
		return (GlideRequestOptions) super.b();
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions b(@DrawableRes int resourceId) {
		return (GlideRequestOptions) super.b(resourceId);
	}

	@Override
	@CheckResult
	@NonNull
	public GlideRequestOptions b(boolean flag) {
		return (GlideRequestOptions) super.b(flag);
	}

	@Override
	@CheckResult
	public GlideRequestOptions clone() {
		// Cloning keeps the subclass type, so a copied options object still chains as this class.
		return (GlideRequestOptions) super.clone();
	}
}
