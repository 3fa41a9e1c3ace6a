/*
 * Lists the top-level screens, each with a numeric id, a title string resource and a menu icon
 * theme attribute. The ids run from 0 to 5 in declaration order, so getId() always equals
 * ordinal().
 */
package com.zentedex.budgettracker.fragments;

import com.zentedex.budgettracker.R;

public enum ETopFragments
{
   HOME(0, R.string.overview, R.attr.menuOverview),
   BUDGETS(1, R.string.budgets, R.attr.menuBudgets),
   CATEGORIES(2, R.string.categories, R.attr.menuCategories),
   TRANSACTIONS(3, R.string.transactions, R.attr.menuTransactions),
   REPORTS(4, R.string.reports, R.attr.menuReports),
   PREMIUM_CONTENT(5, R.string.premium_content, R.attr.menuPremiumUnlock);
   
   private int mId; 
   private int mTitleResId;
   private int mIconResId;
   
   private ETopFragments(int id, int title, int iconResId) {
      mId = id;
      mTitleResId = title;
      mIconResId = iconResId;
   }
   
   public int getId() {
      return mId;
   }
   
   public int getTitleResId() {
      return mTitleResId;
   }
   
   public int getIconResId() {
      return mIconResId;
   }
}
