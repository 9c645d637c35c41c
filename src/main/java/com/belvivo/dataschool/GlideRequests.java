/*
 * Supplies Glide request managers that hand out GlideRequest builders in place of plain
 * RequestBuilder. The as override constructs each GlideRequest with this manager's glide and
 * context. The load, asBitmap and asDrawable overrides cast what the base class returns, which
 * holds only when the base class builds its requests through as. Default options passed in are
 * stored as GlideRequestOptions.
 */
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
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    /**
     * Each call makes a new builder tied to this manager, so options set on one builder do not
     * touch another.
     */
    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * Synchronized, so concurrent calls on one manager run one at a time. It returns this manager
     * so setup calls can be chained.
     */
    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(
            @NonNull com.bumptech.glide.request.RequestOptions toSet) {
        super.applyDefaultRequestOptions(toSet);
        return this;
    }

    @Override
    protected void setRequestOptions(@NonNull com.bumptech.glide.request.RequestOptions override) {
        // Plain options are wrapped so the app's own option type is always applied
        GlideRequestOptions requestOptions;
        // An instance that already has the app's type is passed on as it is, with no copy made.
        if (override instanceof GlideRequestOptions) {
            requestOptions = (GlideRequestOptions) override;
        } else {
            requestOptions = new GlideRequestOptions().apply(override);
        }
        super.setRequestOptions(requestOptions);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }
}
