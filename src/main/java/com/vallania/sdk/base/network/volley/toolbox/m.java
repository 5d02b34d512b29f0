package com.vallania.sdk.base.network.volley.toolbox;

/** {@link HurlStack} under its obfuscated name. */
public class m extends HurlStack {}
