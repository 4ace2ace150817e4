// Stand-in for the AdMob SDK: initialisation result (no members are used).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
