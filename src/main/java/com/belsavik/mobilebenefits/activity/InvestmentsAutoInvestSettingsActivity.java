package com.belsavik.mobilebenefits.activity;

/**
 * Opened from the settings button of InvestmentsAutoInvestActivity. The settings screen
 * ("InvestmentsAutoInvestSettings") is a form that is submitted as a whole, which ScreenActivity
 * shows and posts as it does for any submittable screen.
 */
public final class InvestmentsAutoInvestSettingsActivity extends ScreenActivity {
}
