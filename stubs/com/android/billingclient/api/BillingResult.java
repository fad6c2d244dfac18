// Stand-in for Play Billing's BillingResult: the outcome of a billing call (only passed along here).
package com.android.billingclient.api;

public class BillingResult {
}
