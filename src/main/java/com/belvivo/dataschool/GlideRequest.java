package com.belvivo.dataschool;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;

import java.io.File;

/**
 * Narrows every inherited builder method's return type to GlideRequest, so chained calls keep this
 * subclass type and its overrides stay reachable.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> F() {
        // The cast holds only while the superclass returns this same instance or a clone of it,
        // never a plain RequestBuilder.
        return (GlideRequest<TranscodeType>) super.F();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> G() {
        return (GlideRequest<TranscodeType>) super.G();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> H() {
        return (GlideRequest<TranscodeType>) super.H();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.a(sizeMultiplier);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(int sizeMultiplier) {
        return (GlideRequest<TranscodeType>) super.a(sizeMultiplier);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(int width, int height) {
        return (GlideRequest<TranscodeType>) super.a(width, height);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@Nullable Uri resourceUri) {
        // The model setters return this instead of casting the superclass result, so the chain
        // keeps this exact instance.
        super.a(resourceUri);
        return this;
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@NonNull com.bumptech.glide.g priority) {
        return (GlideRequest<TranscodeType>) super.a(priority);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@NonNull com.bumptech.glide.load.g key) {
        return (GlideRequest<TranscodeType>) super.a(key);
    }

    @NonNull
    @Override
    @CheckResult
    public <Y> GlideRequest<TranscodeType> a(
            @NonNull Option<Y> option, @NonNull Y value) {
        return (GlideRequest<TranscodeType>) super.a(option, value);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequest<TranscodeType>) super.a(transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@NonNull com.bumptech.glide.load.o.j strategy) {
        return (GlideRequest<TranscodeType>) super.a(strategy);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@NonNull com.bumptech.glide.load.q.d.l strategy) {
        return (GlideRequest<TranscodeType>) super.a(strategy);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@NonNull com.bumptech.glide.q.a_2<?> requestOptions) {
        return (GlideRequest<TranscodeType>) super.a(requestOptions);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@Nullable com.bumptech.glide.q.e_2<TranscodeType> targetListener) {
        // A null listener is allowed here, so the call needs no null check before it.
        super.a(targetListener);
        return this;
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@Nullable File model) {
        super.a(model);
        return this;
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@NonNull Class<?> resourceClass) {
        return (GlideRequest<TranscodeType>) super.a(resourceClass);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(@Nullable Object model) {
        super.a(model);
        return this;
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> a(boolean isAppModuleGeneration) {
        return (GlideRequest<TranscodeType>) super.a(isAppModuleGeneration);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> b() {
        return (GlideRequest<TranscodeType>) super.b();
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> b(float thumbSizeMultiplier) {
        // This returns this, so the thumbnail multiplier is applied to this same instance.
        super.b(thumbSizeMultiplier);
        return this;
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> b(@DrawableRes int resourceId) {
        return (GlideRequest<TranscodeType>) super.b(resourceId);
    }

    @NonNull
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> b(boolean isTransitionEnabled) {
        return (GlideRequest<TranscodeType>) super.b(isTransitionEnabled);
    }

    /**
     * The cast is sound because Object.clone keeps the runtime class, so the copy is still a
     * GlideRequest.
     */
    @Override
    @CheckResult
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
