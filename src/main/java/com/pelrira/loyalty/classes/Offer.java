/*
 * Holds the loyalty points an offer gives and the referral points it costs.
 */
package com.pelrira.loyalty.classes;

public class Offer {

    public int nbOfLoyaltyPoints;
    public int nbOfRefPoints;

}
