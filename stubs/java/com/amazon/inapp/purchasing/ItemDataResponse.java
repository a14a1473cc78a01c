// Stand-in for Amazon In-App Purchasing 1.x's ItemDataResponse (only its type is used).
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}
