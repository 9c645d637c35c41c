package com.belvivo.dataschool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.io.File;

/**
 * Every request this manager creates is a GlideRequest, so callers get the narrowed builder type.
 */
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide,
                         @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode,
                         @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> a(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.a(uri);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> a(@Nullable File file) {
        return (GlideRequest<Drawable>) super.a(file);
    }

    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> a(@NonNull Class<ResourceType> resourceClass) {
        // This builds the request directly, not through super, so the concrete type is
        // GlideRequest.
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    @NonNull
    @Override
    public synchronized GlideRequests a(
            @NonNull com.bumptech.glide.q.f toSet) {
        super.a(toSet);
        return this;
    }

    @Override
    protected void b(@NonNull com.bumptech.glide.q.f override) {
        // Plain options are wrapped so the app's own option type is always applied
        RequestOptions requestOptions;
        // Options that already have the app's type are passed on as they are, not wrapped a second
        // time.
        if (override instanceof RequestOptions) {
            requestOptions = (RequestOptions) override;
        } else {
            // Other option types are copied into a new RequestOptions so the stored value always
            // has the app's type.
            requestOptions = new RequestOptions().a(override);
        }
        super.b(requestOptions);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Bitmap> c() {
        return (GlideRequest<Bitmap>) super.c();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> d() {
        return (GlideRequest<Drawable>) super.d();
    }
}
