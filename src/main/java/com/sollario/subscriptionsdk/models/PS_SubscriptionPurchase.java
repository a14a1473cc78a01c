package com.sollario.subscriptionsdk.models;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// A subscription granted by a login: its id (publication guid or UNIVERSAL_SUB) and its end date ("" = no end).
public class PS_SubscriptionPurchase implements Serializable {

    public String id;
    public String endDate;

    public PS_SubscriptionPurchase(String id, String endDate) {
        this.id = id;
        this.endDate = endDate == null ? "" : endDate;
    }

    // Active until the end of its end date (yyyy-MM-dd, anything after the date is ignored).
    public boolean isActive() {
        if (endDate.isEmpty()) {
            return true;
        }
        try {
            Date end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(endDate.substring(0, Math.min(10, endDate.length())));
            return System.currentTimeMillis() < end.getTime() + 24L * 60 * 60 * 1000;
        } catch (Exception e) {
            return false;
        }
    }
}
