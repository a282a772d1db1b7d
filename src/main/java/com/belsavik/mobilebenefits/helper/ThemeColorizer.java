/*
 * Applies the colors of the StartupState singleton's colors bundle to many kinds of views,
 * drawables and menus. Each method first checks for a bundle and, without one, returns leaving the
 * target untouched; it then reads the bundle again for every color it needs. Most methods set a
 * single color, while several build ColorStateLists so enabled, checked or focused states get
 * their own colors. animateCardColor and resetCardColor together move a card between two colors,
 * and that animation runs only from the expected starting color.
 */
package com.belsavik.mobilebenefits.helper;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.dbi.R;
import com.belsavik.mobilebenefits.support.StartupState;
import com.belsavik.mobilebenefits.webservice.datacontract.productinstance.ColorsBundle;

public class ThemeColorizer {

  public static void tintDrawable(Drawable drawable) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }
    if (drawable == null) {
      return;
    }

    // SRC_ATOP draws the color only where the drawable has pixels, so the icon keeps its shape and
    // transparency but takes the action text color.
    drawable.setColorFilter(StartupState.getInstance().getColorsBundle().getActionButtonText(), PorterDuff.Mode.SRC_ATOP);
  }

  public static void tintMenu(Menu menu) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }
    if (menu == null) {
      return;
    }
    // Every item is visited, items without an icon are skipped, and all icons get the bottom bar's
    // selected color whatever their state.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem menuItem = menu.getItem(i);
      Drawable menuItemDrawable = menuItem.getIcon();
      if (menuItemDrawable != null) {
        menuItemDrawable.setTint(StartupState.getInstance().getColorsBundle().getBottomBarSelectedItem());
      }
    }
  }

  public static void applyCardBackground(View v) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }
    Drawable drawable = new ColorDrawable(
      StartupState.getInstance().getColorsBundle().getCardBackground());
    v.setBackground(drawable);
  }

  public static void tintCheckBox(CheckBox checkBox) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    checkBox.setTextColor(StartupState.getInstance().getColorsBundle().getPrimaryText());
  }

  public static void tintImageView(ImageView iv) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    // Uses a tint list holding one color for all states, while tintImageColorFilter further down
    // sets a color filter with the action text color instead.
    iv.setImageTintList(ColorStateList.valueOf(
       StartupState.getInstance().getColorsBundle().getHomeScreenActionButton()
    ));
  }

  public static void tintListView(ListView listView) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }
    listView.setBackgroundColor(StartupState.getInstance().getColorsBundle().getCardBackground());
  }

  public static void tintTextView(TextView textview) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    textview.setTextColor(StartupState.getInstance().getColorsBundle().getActionButtonText());
  }

  // Uses the action text color when the state is active, otherwise the primary text color.
  public static void tintTextViewByState(TextView textview, boolean isActionState) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    textview.setTextColor(isActionState
      ? StartupState.getInstance().getColorsBundle().getActionButtonText()
      : StartupState.getInstance().getColorsBundle().getPrimaryText());
  }

  public static void tintAppCompatImage(AppCompatImageView v) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    v.setColorFilter(
      StartupState.getInstance().getColorsBundle().getActionButtonText(),
      PorterDuff.Mode.SRC_ATOP);
  }

  public static void tintSwitch(SwitchCompat mySwitch) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }
    ColorsBundle colorsBundle = StartupState.getInstance().getColorsBundle();

    // ColorStateList picks the first state set that matches, and the empty set matches everything,
    // so it must stay last; checked thumbs get the action color and all others the fixed disabled
    // resource color.
    DrawableCompat.setTintList(
      DrawableCompat.wrap(mySwitch.getThumbDrawable()),
      new ColorStateList(
        new int[][]{
          new int[]{android.R.attr.state_checked},
          new int[0],
        },
        new int[]{
          colorsBundle.getActionButtonText(),
          ContextCompat.getColor(mySwitch.getContext(), R.color.investmentsautoinvest_switchthumbdisabled)
        }
      )
    );

    // 127 is about half of 255, so a checked track shows the action color at roughly 50% opacity,
    // for example 0xFF2196F3 becomes 0x7F2196F3.
    int alpha = 127;
    DrawableCompat.setTintList(
      DrawableCompat.wrap(mySwitch.getTrackDrawable()),
      new ColorStateList(
        new int[][]{
          new int[]{android.R.attr.state_checked},
          new int[0],
        },
        new int[]{
          ColorUtils.setAlphaComponent(colorsBundle.getActionButtonText(), alpha),
          ContextCompat.getColor(mySwitch.getContext(), R.color.investmentsautoinvest_switchtrackdisabled)
        }
      )
    );
  }

  public static void tintToolbar(Toolbar toolbar) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }
    toolbar.setBackgroundColor(StartupState.getInstance().getColorsBundle().getTopBarBackground());
    toolbar.setTitleTextColor(StartupState.getInstance().getColorsBundle().getTopBarText());
    // A toolbar may have no navigation icon, and only an existing icon is tinted.
    if( toolbar.getNavigationIcon()!=null) {
      toolbar.getNavigationIcon().setTint(
        StartupState.getInstance().getColorsBundle().getTopBarText());
    }
  }

  public static void tintBottomNavigation(BottomNavigationView bottomNavigationView) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }
    // The same list serves item text and icons: checked items take the selected color, and the
    // empty fallback state gives every other item the unselected color.
    ColorStateList colorStateList = new ColorStateList(
      new int[][]{
        new int[]{android.R.attr.state_checked},
        new int[0],
      },
      new int[]{
        StartupState.getInstance().getColorsBundle().getBottomBarSelectedItem(),
        StartupState.getInstance().getColorsBundle().getBottomBarUnselectedItem()
      }
    );
    bottomNavigationView.setItemTextColor(colorStateList);
    bottomNavigationView.setItemIconTintList(colorStateList);
    bottomNavigationView.setBackgroundColor(StartupState.getInstance().getColorsBundle().getBottomBarBackground());
  }

  public static void tintButton(MaterialButton button) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    button.setTextColor(StartupState.getInstance().getColorsBundle().getActionButtonText());
  }

  public static void tintCard(MaterialCardView cardView) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }
    cardView.setCardBackgroundColor(
      StartupState.getInstance().getColorsBundle().getCardBackground());
  }

  /*
   * Animates the card background between the login background and the action button text color
   * and shifts its elevation, only when the card currently shows the starting color.
   */
  public static void animateCardColor(MaterialCardView cardView, Boolean loggedIn) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    int startColor, endColor;

    if (loggedIn) {
      startColor = StartupState.getInstance().getColorsBundle().getLoginBackground();
      endColor = StartupState.getInstance().getColorsBundle().getActionButtonText();
    } else {
      endColor = StartupState.getInstance().getColorsBundle().getLoginBackground();
      startColor = StartupState.getInstance().getColorsBundle().getActionButtonText();
    }

    // The animation runs only when the card currently shows startColor; a card already at the end
    // color or in the middle of an animation is left alone, so repeated calls in the same
    // direction do nothing.
    if (cardView.getCardBackgroundColor().getDefaultColor() != startColor )
      return;

    // translationZ is set, not added, so calls don't accumulate: with elevation 8, logged in gives
    // 4 for a total Z of 12, and logged out gives -2.64 for a total of 5.36.
    float endElevation = (cardView.getElevation() * (loggedIn ? 0.5f : -0.33F));
    cardView.setTranslationZ(endElevation);

    // ofArgb interpolates each ARGB channel, and every frame over the 300 ms sets the card color,
    // so at the end the card holds endColor and the guard above blocks a repeat.
    ValueAnimator colorAnim = ValueAnimator.ofArgb(startColor, endColor);
    colorAnim.setDuration(300);

    colorAnim.addUpdateListener(
      animation -> cardView.setCardBackgroundColor((int) animation.getAnimatedValue()));
    colorAnim.start();
  }

  public static void tintFab(FloatingActionButton fab) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }
    // Enabled state uses the enabled background; the disabled entry has its alpha scaled by the
    // theme's disabledAlpha, so with 0.5 an opaque disabled color drops to alpha 128.
    ColorStateList backgroundTint = ColorStateListHelper.buildStateList(StartupState.getInstance().getColorsBundle().getRaisedButtonEnabledBackground(),
      ColorStateListHelper.withDisabledAlpha(fab.getContext(), StartupState.getInstance().getColorsBundle().getRaisedButtonDisabledBackground()));

    ViewCompat.setBackgroundTintList(fab, backgroundTint);
  }

  public static void tintTextInput(TextInputLayout inputLayout) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    inputLayout.setBoxStrokeColor(StartupState.getInstance().getColorsBundle().getActionButtonText());
    // Focused inputs show the hint in the action color; unfocused ones use the fixed resource
    // color.
    inputLayout.setDefaultHintTextColor(
      new ColorStateList(
        new int[][]{
          new int[]{
            android.R.attr.state_focused
          },
          new int[]{
            -android.R.attr.state_focused
          }
        },
        new int[]{
          StartupState.getInstance().getColorsBundle().getActionButtonText(),
          ContextCompat.getColor(inputLayout.getContext(), R.color.investmentsautoinvest_textinputhintnotfocused)
        }
      )
    );
  }

  public static void applyLoginBackground(View v) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    v.setBackgroundColor(StartupState.getInstance().getColorsBundle().getLoginBackground());
  }

  public static void tintImageColorFilter(ImageView iv) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    iv.setColorFilter(StartupState.getInstance().getColorsBundle().getActionButtonText());
  }

  public static void tintErrorText(TextView textview) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    textview.setTextColor(StartupState.getInstance().getColorsBundle().getErrorText());
  }

  public static void tintRaisedButton(MaterialButton raisedButton) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    // Background and text each get an enabled/disabled list, and both disabled colors pass through
    // withDisabledAlpha, so a disabled button fades as a whole.
    ViewCompat.setBackgroundTintList(raisedButton,
      ColorStateListHelper.buildStateList(StartupState.getInstance().getColorsBundle().getRaisedButtonEnabledBackground(),
        ColorStateListHelper.withDisabledAlpha(raisedButton.getContext(), StartupState.getInstance().getColorsBundle().getRaisedButtonDisabledBackground()))
    );

    raisedButton.setTextColor(ColorStateListHelper.buildStateList(
      StartupState.getInstance().getColorsBundle().getRaisedButtonEnabledText(),
      ColorStateListHelper.withDisabledAlpha(raisedButton.getContext(), StartupState.getInstance().getColorsBundle().getRaisedButtonDisabledText()))
    );
  }

  public static void resetCardColor(MaterialCardView cardView) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    // Passing false swaps the colors, animating from the action text color back to the login
    // background and setting a negative translationZ, and this only happens when the card shows
    // the action color.
    animateCardColor(cardView, false);
  }

  public static void applyNewUserBackground(View v) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    v.setBackgroundColor(StartupState.getInstance().getColorsBundle().getLoginNewUserBackground());
  }

  public static void tintPrimaryText(TextView textView) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    textView.setTextColor(StartupState.getInstance().getColorsBundle().getPrimaryText());
  }

  public static void tintIconTint(MaterialButton materialButton) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    materialButton.setIconTint(ColorStateList.valueOf(StartupState.getInstance().getColorsBundle().getActionButtonText()));
  }

  public static void tintSecondaryText(TextView textView) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    textView.setTextColor(StartupState.getInstance().getColorsBundle().getSecondaryText());
  }

  public static void tintNewUserButtonText(MaterialButton raisedButton) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    raisedButton.setTextColor(StartupState.getInstance().getColorsBundle().getLoginNewUserText());
  }

  public static void tintActionText(TextView view) {
    // Unlike most methods here, this one and tintDisabledText return without change on a null
    // view.
    if (!StartupState.getInstance().hasColorsBundle()) return;
    if (view == null) return;

    view.setTextColor(StartupState.getInstance().getColorsBundle().getActionButtonText());
  }

  public static void tintDisabledText(TextView view) {
    if (!StartupState.getInstance().hasColorsBundle()) return;
    if (view == null) return;

    // Sets the action color with alpha scaled by the theme's disabledAlpha, so an opaque color
    // with 0.5 becomes alpha 128.
    view.setTextColor(ColorStateListHelper.withDisabledAlpha(view.getContext(), StartupState.getInstance().getColorsBundle().getActionButtonText()));
  }

  public static void tintTertiaryText(TextView textView) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    textView.setTextColor(StartupState.getInstance().getColorsBundle().getTertiaryText());
  }

  public static void tintCardHeader(TextView textView) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    textView.setBackgroundColor(StartupState.getInstance().getColorsBundle().getCardHeaderBackground());
    textView.setTextColor(StartupState.getInstance().getColorsBundle().getCardHeaderText());
  }

  public static void tintTitleBar(TextView titleBar) {
    if (!StartupState.getInstance().hasColorsBundle()) {
      return;
    }

    titleBar.setBackgroundColor(StartupState.getInstance().getColorsBundle().getTitleBarBackground());
    titleBar.setTextColor(StartupState.getInstance().getColorsBundle().getTitleBarText());
  }
}
