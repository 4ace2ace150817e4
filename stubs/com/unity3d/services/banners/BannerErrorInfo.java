// Stand-in for the Unity Ads SDK: banner error details (no members are used).
package com.unity3d.services.banners;

public final class BannerErrorInfo {
}
