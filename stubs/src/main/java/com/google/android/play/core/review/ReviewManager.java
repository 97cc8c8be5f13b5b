// Stand-in for Play in-app review (com.google.android.play.core.review): there is no Play Store here, so
// the review request fails and the caller takes its store-page path.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.gms.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() {
        // Always fails here; Play returns a ReviewInfo.
        return new Task<>(null, new IllegalStateException("no Play Store"));
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(null, new IllegalStateException("no Play Store"));
    }
}
