// Stand-in for Google Play services' AppInviteReferral: reads the referral bundle that an app
// invite link puts into the launching intent.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.os.Bundle;

public class AppInviteReferral {
    private static final String EXTRA_REFERRAL_BUNDLE = "com.google.android.gms.appinvite.REFERRAL_BUNDLE";
    private static final String KEY_DEEP_LINK = "com.google.android.gms.appinvite.DEEP_LINK";
    private static final String KEY_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";

    private AppInviteReferral() {
    }

    public static boolean hasReferral(Intent referralIntent) {
        return referralBundle(referralIntent) != null;
    }

    public static String getDeepLink(Intent referralIntent) {
        Bundle bundle = referralBundle(referralIntent);
        return bundle != null ? bundle.getString(KEY_DEEP_LINK) : null;
    }

    public static String getInvitationId(Intent referralIntent) {
        Bundle bundle = referralBundle(referralIntent);
        return bundle != null ? bundle.getString(KEY_INVITATION_ID) : null;
    }

    private static Bundle referralBundle(Intent intent) {
        return intent != null ? intent.getBundleExtra(EXTRA_REFERRAL_BUNDLE) : null;
    }
}
