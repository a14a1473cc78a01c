// Stand-in for Google Mobile Ads' com.google.android.gms.ads.doubleclick.PublisherAdRequest.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
