/*
 * Checks the bid token and the bidding-result URL without any server. setUp saves the token prefix
 * held in SettingsHolder and the host system property; tearDown restores both and sets COPPA back
 * to 0, because each test changes one of them and the settings object is shared. fields strips the
 * prefix, Base64-decodes the rest and splits it on '|', and md5 recomputes the expected signature.
 */
package com.vallania.jobs;

import android.content.Context;
import android.util.Base64;


import com.dravivan.sdk.core.DravivanAds;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.bid.BidRequestEncoder;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.network.AppSettingResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the bidding job rests on: the token's layout and signature (BidRequestEncoder), its
 * null cases, ids blanked without consent (COPPA), and the host CommonConstants picks for
 * /getBiddingResult.
 */
@RunWith(RobolectricTestRunner.class)
public class BiddingRulesTest {

    private AppSettingResponse settings;
    private String savedPrefix;
    private String savedHost;

    @Before
    public void setUp() {
        // The same settings object the SDK reads, so assigning its token field changes the prefix
        // the encoder uses.
        settings = SettingsHolder.settings.config;
        savedPrefix = settings.token;
        savedHost = System.getProperty(CommonConstants.HOST_PROPERTY);
    }

    @After
    public void tearDown() {
        settings.token = savedPrefix;
        // A null saved value means the property was unset, and System.setProperty rejects a null
        // value, so it is cleared instead.
        if (savedHost == null) {
            System.clearProperty(CommonConstants.HOST_PROPERTY);
        } else {
            System.setProperty(CommonConstants.HOST_PROPERTY, savedHost);
        }
        DravivanAds.setCoppa(RuntimeEnvironment.getApplication(), 0);
    }

    private static String[] fields(String token, String prefix) {
        assertTrue(token, token.startsWith(prefix));
        String plain = new String(Base64.decode(token.substring(prefix.length()), Base64.NO_WRAP), StandardCharsets.UTF_8);
        // A limit of -1 keeps trailing empty fields, so blanked slots still count toward the 22.
        return plain.split("\\|", -1);
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // Signum 1 reads the digest as a positive number, and %032x pads with leading zeros to 32
        // hex digits.
        return String.format("%032x", new BigInteger(1, d));
    }

    @Test
    public void tokenIsThePrefixThenBase64Of21FieldsAndASignatureOfPrefixFloorAndTime() throws Exception {
        settings.token = "p";
        Context app = RuntimeEnvironment.getApplication();
        // With prefix "p", floor "0.5" and time 1000 the token holds 21 data fields plus a
        // signature, the MD5 of "p_0.5_1000".
        String[] f = fields(BidRequestEncoder.encodeBidParams("0.5", 1000L), "p");
        assertEquals(22, f.length);
        assertEquals("Android", f[0]);
        assertEquals(app.getPackageName(), f[14]);
        assertEquals("2.0.7.0", f[17]);
        assertEquals(md5("p_0.5_1000"), f[21]);
        // f[8] is one of the slots COPPA blanks; without COPPA it must hold a value.
        assertTrue(String.join("|", f), f[8].length() > 0);
    }

    @Test
    public void noTokenForAnEmptyFloorOrAnEmptyPrefix() {
        // An empty or a null first argument yields no token.
        assertNull(DravivanAds.getBiddingToken("", 1000L));
        assertNull(DravivanAds.getBiddingToken(null, 1000L));
        // An empty prefix yields null too, even with a valid first argument.
        settings.token = "";
        assertNull(DravivanAds.getBiddingToken("10001", 1000L));
    }

    @Test
    public void coppaBlanksTheIdsButKeepsTheirSlots() {
        settings.token = "p";
        // With COPPA set, f[8] to f[10] are empty but the count stays 22, so later slots such as
        // f[17] do not shift.
        DravivanAds.setCoppa(RuntimeEnvironment.getApplication(), 1);
        String[] f = fields(DravivanAds.getBiddingToken("10001", 1000L), "p");
        assertEquals(22, f.length);
        assertEquals("", f[8]);
        assertEquals("", f[9]);
        assertEquals("", f[10]);
        assertEquals("2.0.7.0", f[17]);
    }

    @Test
    public void biddingResultGoesToTheLocalHostWhenSetElseToTheServerForATokenWithoutABidServer() {
        System.setProperty(CommonConstants.HOST_PROPERTY, "http://127.0.0.1:1");
        // When the host property is set it wins over the given server, whatever the second
        // argument holds.
        assertEquals("http://127.0.0.1:1/getBiddingResult", CommonConstants.getAdBiddingResultUrl("http://s", "x@y"));
        System.clearProperty(CommonConstants.HOST_PROPERTY);
        // With the property unset, the given server is used for an empty id, a plain id and one
        // starting with "@".
        assertEquals("http://s/getBiddingResult", CommonConstants.getAdBiddingResultUrl("http://s", ""));
        assertEquals("http://s/getBiddingResult", CommonConstants.getAdBiddingResultUrl("http://s", "bid-1"));
        assertEquals("http://s/getBiddingResult", CommonConstants.getAdBiddingResultUrl("http://s", "@bid-1"));
    }
}
