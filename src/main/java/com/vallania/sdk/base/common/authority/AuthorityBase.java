/*
 * Empty abstract base class with no members.
 */
package com.vallania.sdk.base.common.authority;

public abstract class AuthorityBase {

}
