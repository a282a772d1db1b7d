package com.belsavik.mobilebenefits.helper;

import com.belsavik.mobilebenefits.dbi.R;

/**
 * Maps external link icon ids to bottom navigation drawables.
 */
@kotlin.Metadata(
        bv = {1, 0, 3},
        k = 1,
        d1 = {"\u0000\u0014\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0003\b\u00c6\u0002\u0018\u00002\u00020\u0001:\u0001\u0006B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0010\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u0004H\u0007\u00a8\u0006\u0007"},
        d2 = {"Lcom/belsavik/mobilebenefits/helper/BottomNavigationIconHelper;", "", "()V", "getDrawableId", "", "iconId", "IconType", "app_release"},
        mv = {1, 1, 16}
)
public final class BottomNavigationIconHelper {
   static {
      new BottomNavigationIconHelper();
   }

   private BottomNavigationIconHelper() {}

   public static final int getDrawableId(int iconId) {
      int chainCode = IconType.CHAIN.getCode();
      int drawableId = R.drawable.bottomnavigation_externallinkchainlink;
      if (iconId != chainCode) {
         if (iconId == IconType.GLOBE.getCode()) {
            drawableId = R.drawable.bottomnavigation_externallinkglobe;
         } else if (iconId == IconType.LOCK.getCode()) {
            drawableId = R.drawable.bottomnavigation_externallinklock;
         } else if (iconId == IconType.PIGGY_BANK.getCode()) {
            drawableId = R.drawable.bottomnavigation_externallinkpiggybank;
         } else if (iconId == IconType.ARROW.getCode()) {
            drawableId = R.drawable.bottomnavigation_externallinkarrow;
         }
      }
      return drawableId;
   }

   private enum IconType {
      CHAIN(0),
      GLOBE(1),
      LOCK(2),
      PIGGY_BANK(3),
      ARROW(4);

      private final int code;

      IconType(int code) {
         this.code = code;
      }

      public final int getCode() {
         return this.code;
      }
   }
}
