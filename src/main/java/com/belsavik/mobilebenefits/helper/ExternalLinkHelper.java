/*
 * Answers questions about the external link bundle and the post-login link in a StartupState's
 * screen settings: whether each is present, the bundle's drawable id and label, and the post-login
 * link's icon id and title. Each call reads the settings again from the state passed in, so
 * results follow that state.
 */
package com.belsavik.mobilebenefits.helper;

import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ExternalLinkBundle;

public class ExternalLinkHelper {

  /**
   * The getters below dereference the bundle or the link type directly, so callers check
   * hasLinkBundle or hasPostLoginLink first.
   */
  private static ExternalLinkBundle getLinkBundle(StartupState state) {
    return state.getScreenSettings().externalLink;
  }

  public static int getLinkDrawableId(StartupState state) {
    return getLinkBundle(state).getDrawableId();
  }

  public static String getLabel(StartupState state) {
    return getLinkBundle(state).label;
  }

  private static StartupState.PostLoginLink getPostLoginLink(StartupState state) {
    return state.getScreenSettings().postLoginLink;
  }

  public static int getPostLoginLinkIconId(StartupState state) {
    return getPostLoginLink(state).drawableId;
  }

  public static String getPostLoginLinkLabel(StartupState state) {
    return getPostLoginLink(state).screenTitle;
  }

  public static boolean hasLinkBundle(StartupState state) {
    return getLinkBundle(state) != null;
  }

  public static boolean hasNoLink(StartupState state) {
    return !hasLink(state);
  }

  /**
   * Both parts must be present, so a bundle without a post-login link counts as no link; hasNoLink
   * is the exact negation.
   */
  public static boolean hasLink(StartupState state) {
    return hasLinkBundle(state) && hasPostLoginLink(state);
  }

  public static boolean hasPostLoginLink(StartupState state) {
    return getPostLoginLink(state) != null;
  }
}
