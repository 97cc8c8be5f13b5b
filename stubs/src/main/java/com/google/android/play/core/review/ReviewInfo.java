// Stand-in for Play in-app review (com.google.android.play.core.review): there is no Play Store here.
package com.google.android.play.core.review;

public class ReviewInfo {
}
