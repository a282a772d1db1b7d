package com.belsavik.mobilebenefits.activity;

/**
 * Opened from the post-login link of the bottom navigation (StartupState.PostLoginLink); shows
 * the resources screen at the link's uri the way ScreenActivity shows any screen.
 */
public class PostLoginResourcesActivity extends ScreenActivity {
}
