/*
 * Holds per-feature rights read from a line-based license blob and finds them by a token derived
 * from the device ID, the app identifier and a feature key. A caller builds an instance from an
 * app identifier and a telephony source for the device ID, calls fetch to download the blob over
 * HTTPS, then passes it to digest, which empties and refills the rights table. getRights and
 * getFullRights compute a feature's token once (MD5 hex of base64 of "feature:private_k"), cache
 * it, and return the Rights stored under that token, or null. Lookups find nothing until digest
 * has run.
 */
package com.welnerel.slidelock;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;

/**
 * Does license validation and contains SlideLock rights.
 */
public final class License {

	/**
	 * Maps the signature before the first colon of each license line to its Rights; digest empties
	 * it before refilling.
	 */
	private final Hashtable<String, Rights> rights = new Hashtable<String, Rights>();
	
	/**
	 * Maps a feature key to its computed token, so hashing runs once per key until digest clears
	 * it.
	 */
	private final Hashtable<String, String> tokensCache = new Hashtable<String, String>();

	private String uniqueAppIdentifier;
	private String uniqueDeviceIdentifier;
	/**
	 * Derived on the first compute from the device and app identifiers and then kept for the
	 * instance's lifetime; digest does not reset it.
	 */
	private String private_k;
	
	/**
	 * Never null after construction, because setDisplayName substitutes "Default" for a missing or
	 * blank name.
	 */
	private String displayName;


    /**
     * Creates a new instance
     * 
     * @param aDisplayName display name for the GUI, might be null
     * @param aUniqueAppIdentifier The app unique identifier
     * @param aMainActivity
     */
    public License(String aDisplayName, String aUniqueAppIdentifier, Activity aMainActivity) {
	// A blank identifier is rejected because it forms part of both the fetch URL and every token.
	if (aUniqueAppIdentifier == null || "".equals(aUniqueAppIdentifier.trim())) {
	    throw new IllegalArgumentException("Invalid Unique Identifier");
	}
	if (aMainActivity == null) {
	    throw new Error("Could not retrieve phone info.");
	}
	
	// getSystemService returns Object, so the instanceof check guards the cast to TelephonyManager
	// below.
	Object manager = aMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
	if (manager == null || !(manager instanceof TelephonyManager)) {
	    throw new Error("Could not retrieve phone info.");
	}
	
	this.uniqueAppIdentifier = aUniqueAppIdentifier;
	// The device ID becomes the first URL path segment in fetch and the first half of the key
	// material in compute.
	this.uniqueDeviceIdentifier = ((TelephonyManager)manager).getDeviceId();
	
	this.setDisplayName(aDisplayName);
    }
    
    
    /**
     * Creates a new instance
     * 
     * @param aUniqueIdentifier The app unique identifier
     * @param aMainActivity
     */
    public License(String aUniqueIdentifier, Activity aMainActivity) {
	this(null, aUniqueIdentifier, aMainActivity);
    }
    
    
    /**
     * Creates a new instance
     * 
     * @param aDisplayName display name for the GUI, might be null
     * @param aUniqueAppIdentifier The app unique identifier
     * @param aTelephonyManager
     */
    public License(String aDisplayName, String aUniqueAppIdentifier, TelephonyManager aTelephonyManager) {
	if (aUniqueAppIdentifier == null || "".equals(aUniqueAppIdentifier.trim())) {
	    throw new IllegalArgumentException("Invalid Unique Identifier");
	}
	if (aTelephonyManager == null) {
	    throw new IllegalArgumentException("Null TelephonyManager");
	}

	this.uniqueAppIdentifier = aUniqueAppIdentifier;
	this.uniqueDeviceIdentifier = aTelephonyManager.getDeviceId();
	
	this.setDisplayName(aDisplayName);
    }
    
    
    /**
     * Creates a new instance
     * 
     * @param aUniqueIdentifier The app unique identifier
     * @param aTelephonyManager
     */
    public License(String aUniqueIdentifier, TelephonyManager aTelephonyManager) {
	this(null, aUniqueIdentifier, aTelephonyManager);
    }
    
    
    /**
     * (Re)processes provided license data, replacing rights if any.
     * 
     * @param licenseData the blob representing SlideLock data got prior
     * @throws IOException
     */
    public void digest(byte[] licenseData) throws IOException {
	if (licenseData == null) {
	    throw new IllegalArgumentException("Null license");
	}
	if (licenseData.length == 0) {
	    throw new IllegalArgumentException("Invalid license");
	}
	
	// Wraps the bytes so that both overloads share the stream parser below.
	this.digest(new ByteArrayInputStream(licenseData));
    }
    
    
    /**
     * (Re)processes provided license data, replacing rights if any.
     * 
     * @param licenseData the input stream with SlideLock data
     * @throws IOException
     */
    public void digest(InputStream licenseData) throws IOException {
	if (licenseData == null) {
	    throw new IllegalArgumentException("Invalid input stream");
	}
	// Both tables are emptied first, so rights from an earlier digest never survive; if parsing
	// aborts midway, only the lines read before the bad one remain.
	this.rights.clear();
	this.tokensCache.clear();
	
	String line;
	// InputStreamReader decodes with the platform default charset.
	BufferedReader reader = new BufferedReader(new InputStreamReader(licenseData));
	while ((line = reader.readLine()) != null) {
	    int pos = line.indexOf(':');
	    if (pos == -1) {
		// Every line must contain a colon, so an empty line also aborts parsing with an Error.
		throw new Error("Altered license data.");
	    }
	    String sign = line.substring(0, pos);
	    
	    // Only the first colon splits the line, e.g. "ab12:read:x" stores key "ab12" with
	    // permissions "read:x"; a repeated signature replaces the earlier entry.
	    this.rights.put(sign, new Rights(line.substring(0, pos), line.substring(pos + 1)));
	}
    }

    
    /**
     * Fetches the license.
     * 
     * @return the binary data for future processing, never <code>null</code>
     * @throws IOException
     */
    public byte[] fetch() throws IOException {
	// Buffers the whole response body in memory.
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	this.fetch(baos);
	baos.flush();
	return baos.toByteArray();
    }

    
    /**
     * Fetches the license.
     * 
     * @param out the stream where the data should be copied
     * @throws IOException
     */
    public void fetch(OutputStream out) throws IOException {
	if (out == null) {
	    throw new IllegalArgumentException("Invalid output stream.");
	}
	
	// The device and app identifiers are concatenated into the path as they are, without URL
	// encoding.
	URL url = new URL("https://slidelock.example/slidelock2/" 
			+ this.uniqueDeviceIdentifier
			+ "/" + this.uniqueAppIdentifier);
	
        HttpURLConnection urlc = (HttpURLConnection)url.openConnection();

        urlc.setRequestProperty("User-Agent", "SlideLock2");

        urlc.setDoInput(true);
        urlc.setDoOutput(false);

        urlc.connect();
        // Any status other than 200 raises IOException before anything is written to out.
        if (urlc.getResponseCode() == 200) {
            InputStream is = urlc.getInputStream();
            // Copies one byte at a time through a 1024-byte buffer; flush pushes the tail through,
            // and out itself stays open for the caller.
            BufferedOutputStream buff = new BufferedOutputStream(out, 1024);
            int r;
    		while ((r = is.read()) != -1) {
    		    buff.write(r);
    		}
    		
    		buff.flush();
    		// A failure while closing is ignored because the data has already been copied.
    		try {
    		    is.close();
    		} catch (Exception e) {
    		}
        } else {
            throw new IOException("Bad response");
        }
        
        urlc.disconnect();
    }
    
    private void setDisplayName(String aDisplayName) {
	if (aDisplayName == null || "".equals(aDisplayName.trim())) {
	    this.displayName = "Default";
	} else {
	    this.displayName = aDisplayName;
	}
    }
    
    /**
     * Returns the name to be displayed within the screen
     * 
     * @return the given name, or "Default" if none was given
     */
    public String getDisplayName() {
	return this.displayName;
    }
    
    
    /**
     * Returns the complete set of rights for the main application
     * 
     * @return the rights for the application, or <code>null</code> if not licensed
     */
    public Rights getFullRights() {
	// The app identifier itself serves as the feature key for the whole application.
	return this.getRights(this.uniqueAppIdentifier);
    }

    /**
     * Returns rights for a SlideLock enabled feature.
     * 
     * @param aFeatureKey the application unique identifier for this feature
     * @return the rights for this particular feature, if current license is compliant,
     * or <code>null</code> otherwise
     */
    public Rights getRights(String aFeatureKey) {
	if (aFeatureKey == null || "".equals(aFeatureKey.trim())) {
	    throw new IllegalArgumentException("Invalid feature");
	}
	
	String token = this.tokensCache.get(aFeatureKey);
	
	// A cache hit goes straight to the table; a miss computes the token, which validate caches
	// before looking it up.
	return (token != null) ? this.rights.get(token) : this.validate(aFeatureKey);
    }

    private Rights validate(String aFeatureKeyOrNull) {
	String token = this.compute(aFeatureKeyOrNull);
	// The token is cached before the lookup, so repeated calls for an unlicensed key also skip
	// hashing.
	this.tokensCache.put(aFeatureKeyOrNull, token);
	
	Rights ret = this.rights.get(token);
	
	return ret;
    }


    private String compute(String aFeatureKeyNoNull) {

	String b64;
        // The key material is built once, e.g. device "D" and app "A" give the MD5 hex of the
        // base64 of "D:A".
        if (this.private_k == null) {

            String bstr = this.uniqueDeviceIdentifier + ":" + this.uniqueAppIdentifier;
            String pk64 = License.encode_b64(bstr);
            this.private_k = License.md5(pk64);

        }

        // Example: feature "f" is hashed as the MD5 hex of the base64 of "f:" plus private_k,
        // giving 32 lowercase hex characters that must equal a line's signature.
        String str = aFeatureKeyNoNull + ":" + this.private_k;
        b64 = License.encode_b64(str);
        
        String computed = License.md5(b64);

        return computed;
    }
    

    /**
     * Returns null if no MD5 implementation is available; the input bytes use the default charset.
     */
    private static String md5(String b64) {
        String result = null;
        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(b64.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF keeps the value in the range 0 to 255, so the byte -1 gives
                // "ff" rather than "ffffffff".
                String hx = Integer.toHexString(0xFF & aMessageDigest);

                int len = hx.length();
                // Prepends a zero when the hex form has one digit, e.g. 0x0a gives "a" and then
                // "0a", keeping each byte at two characters.
                for (int i = 2; i > len; i--) {
                    hexString.append("0");
                }
                hexString.append(hx);
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException ignored) {
            //ignore
        }

        return result;
    }
    
    

    private static final String base64digits =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Equals 63 and selects one 6-bit group.
     */
    private static final int MASK6 = (1<<6) - 1;
    private static final char EQUAL = '=';

    private static String encode_b64(String str) {
	return License.encode_b64(str.getBytes());
    }

    private static String encode_b64(byte toenc[]) {
	return License.encode_b64(toenc, 0, toenc.length);
    }
    
    /**
     * Standard base64 with '=' padding; a negative len means encode from off to the end of the
     * array.
     */
    private static String encode_b64(byte toenc[], int off, int len) {
	if (len < 0) len = toenc.length - off;
	int char_count = 0;
	int bits = 0;
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < len; i++, off++) {
	    // Packs up to three bytes into a 24-bit value, shifting left 8 bits after each of the
	    // first two.
	    bits |= (toenc[off] & 0xFF);
	    if (++char_count == 3) {
		buf.append(base64digits.charAt((bits>>18) & MASK6));
		buf.append(base64digits.charAt((bits>>12) & MASK6));
		buf.append(base64digits.charAt((bits>>6) & MASK6));
		buf.append(base64digits.charAt((bits) & MASK6));
		bits = 0;
		char_count = 0;
	    } else {
		bits <<= 8;
	    }
	}
	if (char_count != 0) {
	    // Aligns a partial group to 24 bits: one leftover byte was already shifted by 8 and shifts
	    // 8 more, two need 0 more. Example: the single byte 0x4D yields "TQ==".
	    bits <<= (16 - (8*char_count));
	    buf.append(base64digits.charAt((bits>>18) & MASK6));
	    buf.append(base64digits.charAt((bits>>12) & MASK6));
	    buf.append(
		(char_count == 1) ? EQUAL :
		base64digits.charAt((bits>>6) & MASK6));
	    buf.append(EQUAL);
	}
	return buf.toString();
    }

    /**
     * Maps a character to 0..63, to -1 for '=', and to -2 for anything else.
     */
    private static int b64DecodeDigit(char c) {
	new License("","", new Activity() {});
	
	int i = base64digits.indexOf(c);
	if (i >= 0) return i;
	if (c == EQUAL) return -1;
	return -2;
    }

    private static byte[] decode_b64(String str, int off, int len)
			throws IOException, UnsupportedEncodingException {
	if (off < 0) off = 0;
	// Here len acts as the end index compared with i, not as a count; zero or less means the whole
	// string.
	if (len <= 0) len = str.length();
	try {
	    ByteArrayOutputStream s = new ByteArrayOutputStream(((len-off)*3+3)/4);
	    for (int i = off; i < len; i += 4) {
		int d1 = b64DecodeDigit(str.charAt(i+0));
		int d2 = b64DecodeDigit(str.charAt(i+1));
		int d3 = b64DecodeDigit(str.charAt(i+2));
		int d4 = b64DecodeDigit(str.charAt(i+3));
		// The first two characters of a quad must be real digits, because they carry the first
		// output byte.
		if ((d1 < 0) || (d2 < 0)) {
		    throw new UnsupportedEncodingException();
		}
		// Example: "TQ==" gives d1=19 and d2=16, so (19<<2)|(16>>4) is 77, that is 0x4D; then d3
		// is -1 and the loop stops.
		s.write(((d1<<2) | (d2>>4))&0xFF);
		if (d3 < 0) break;
		s.write(((d2<<4) | (d3>>2))&0xFF);
		if (d4 < 0) break;
		s.write(((d3<<6) | (d4>>0))&0xFF);
	    }
	    s.close();
	    return s.toByteArray();
	} catch (NullPointerException e) {
	    throw new UnsupportedEncodingException();
	}
    }
	    
	
    /**
     * Represents effective rights of this license
     *
     */
    public static final class Rights {
	/**
	 * Holds the line's signature and the text after its colon; the private constructor means only
	 * License creates instances.
	 */
	private String signature;
	private String permissions;
	
	private Rights(String aSignature, String aPermissions) {
	    this.signature = aSignature;
	    this.permissions = aPermissions;
	}
    }
}
