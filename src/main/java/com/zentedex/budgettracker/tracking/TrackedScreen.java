package com.zentedex.budgettracker.tracking;

/**
 * Screens reported to analytics; the constant's name is sent as the screen name.
 */
public enum TrackedScreen {
    NAVIGATION_DRAWER, SETTINGS, ABOUT, HOMESCREEN, CATEGORIES, CATEGORY_DETAIL, CATEGORY_EDIT, BUDGET_DETAIL,
    BUDGET_EDIT, TRANSACTIONS, TRANSACTION_DETAIL, TRANSACTION_EDIT, REPORTS, CUSTOM_DATE_FILTER, PASSWORD
}
