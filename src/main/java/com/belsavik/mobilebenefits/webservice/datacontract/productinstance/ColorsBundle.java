/*
 * Stores theme colors as hex strings read from JSON and hands them out as packed ARGB ints. The
 * fields stay private, so every read goes through a getter that calls getColor, which adds a
 * missing leading '#' and parses with Android's Color.parseColor. Nothing is cached: each getter
 * call parses its string again, so a bad value surfaces only when that getter is used, not at
 * deserialization.
 */
package com.belsavik.mobilebenefits.webservice.datacontract.productinstance;

import android.graphics.Color;

import com.squareup.moshi.Json;

public class ColorsBundle
{
    /**
     * No setters exist; values arrive through the Moshi key mapping and are read via the getters
     * below.
     */
    @Json(name = "ActionButtonText")
    private String actionButtonText;

    @Json(name = "BottomBarBackground")
    private String bottomBarBackground;

    @Json(name = "BottomBarSelectedItem")
    private String bottomBarSelectedItem;

    @Json(name = "BottomBarUnselectedItem")
    private String bottomBarUnselectedItem;

    @Json(name = "CardBackground")
    private String cardBackground;

    @Json(name = "CardHeaderBackground")
    private String cardHeaderBackground;

    @Json(name = "CardHeaderText")
    private String cardHeaderText;

    @Json(name = "ErrorText")
    private String errorText;

    @Json(name = "HomeScreenActionButton")
    private String homeScreenActionButton;

    @Json(name = "LoginBackground")
    private String loginBackground;

    @Json(name = "LoginNewUserBackground")
    private String loginNewUserBackground;

    @Json(name = "LoginNewUserText")
    private String loginNewUserText;

    @Json(name = "PrimaryText")
    private String primaryText;

    @Json(name = "RaisedButtonDisabledBackground")
    private String raisedButtonDisabledBackground;

    @Json(name = "RaisedButtonDisabledText")
    private String raisedButtonDisabledText;

    @Json(name = "RaisedButtonEnabledBackground")
    private String raisedButtonEnabledBackground;

    @Json(name = "RaisedButtonEnabledText")
    private String raisedButtonEnabledText;

    @Json(name = "SecondaryText")
    private String secondaryText;

    @Json(name = "TertiaryText")
    private String tertiaryText;

    @Json(name = "TitleBarBackground")
    private String titleBarBackground;

    @Json(name = "TitleBarText")
    private String titleBarText;

    @Json(name = "TopBarBackground")
    private String topBarBackground;

    @Json(name = "TopBarText")
    private String topBarText;

    /**
     * Precondition: colorValue is non-null, otherwise startsWith throws NullPointerException. The
     * string must be 6 or 8 hex digits, with or without '#'; anything else makes parseColor throw
     * IllegalArgumentException.
     */
    private int getColor(String colorValue)
    {
        // Color.parseColor expects a leading '#'
        final String colorHexStringWithPoundPrefix = colorValue.startsWith("#") ? colorValue : "#" + colorValue;

        // Example: "FF0000" becomes "#FF0000"; six digits get full alpha, giving 0xFFFF0000.
        // "#80FF0000" keeps its prefix and yields alpha 0x80.
        return Color.parseColor(colorHexStringWithPoundPrefix);
    }

    /**
     * Returns the parsed int, not the stored string; every getter below follows this same pattern
     * with its own field.
     */
    public int getActionButtonText()
    {
        return getColor(actionButtonText);
    }

    public int getBottomBarBackground()
    {
        return getColor(bottomBarBackground);
    }

    public int getBottomBarSelectedItem()
    {
        return getColor(bottomBarSelectedItem);
    }

    public int getBottomBarUnselectedItem()
    {
        return getColor(bottomBarUnselectedItem);
    }

    public int getCardBackground()
    {
        return getColor(cardBackground);
    }

    public int getCardHeaderBackground()
    {
        return getColor(cardHeaderBackground);
    }

    public int getCardHeaderText()
    {
        return getColor(cardHeaderText);
    }

    public int getErrorText()
    {
        return getColor(errorText);
    }

    public int getHomeScreenActionButton()
    {
        return getColor(homeScreenActionButton);
    }

    public int getLoginBackground()
    {
        return getColor(loginBackground);
    }

    public int getLoginNewUserBackground()
    {
        return getColor(loginNewUserBackground);
    }

    public int getLoginNewUserText()
    {
        return getColor(loginNewUserText);
    }

    public int getPrimaryText()
    {
        return getColor(primaryText);
    }

    /**
     * Disabled and enabled raised-button colors come as separate background/text pairs, each
     * parsed independently.
     */
    public int getRaisedButtonDisabledBackground()
    {
        return getColor(raisedButtonDisabledBackground);
    }

    public int getRaisedButtonDisabledText()
    {
        return getColor(raisedButtonDisabledText);
    }

    public int getRaisedButtonEnabledBackground()
    {
        return getColor(raisedButtonEnabledBackground);
    }

    public int getRaisedButtonEnabledText()
    {
        return getColor(raisedButtonEnabledText);
    }

    public int getSecondaryText()
    {
        return getColor(secondaryText);
    }

    public int getTertiaryText()
    {
        return getColor(tertiaryText);
    }

    public int getTitleBarBackground()
    {
        return getColor(titleBarBackground);
    }

    public int getTitleBarText()
    {
        return getColor(titleBarText);
    }

    public int getTopBarBackground()
    {
        return getColor(topBarBackground);
    }

    /**
     * Like every getter here, throws if topBarText is null or is not valid hex.
     */
    public int getTopBarText()
    {
        return getColor(topBarText);
    }
}
