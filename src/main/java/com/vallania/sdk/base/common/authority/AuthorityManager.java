package com.vallania.sdk.base.common.authority;

/** Hands out the one {@link PrivacyAuthority} as the process's {@link AuthorityState}. */
public final class AuthorityManager {

    private AuthorityManager() {
    }

    public static AuthorityState getInstance() {
        return PrivacyAuthority.getInstance();
    }
}
