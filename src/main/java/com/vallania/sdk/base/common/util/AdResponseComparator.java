package com.vallania.sdk.base.common.util;

/** The name another caller gives {@link ExpireTimeComparator}. */
public final class AdResponseComparator extends ExpireTimeComparator {
}
