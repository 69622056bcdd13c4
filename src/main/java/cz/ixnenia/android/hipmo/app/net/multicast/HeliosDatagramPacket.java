/*
 * Converts between plain objects and the text of a line-based protocol datagram, using reflection.
 * The text is a header line (by default "hip/1.0"), then "key: value" lines with hyphenated keys,
 * and last an "auth:" line. That line holds Base64(SHA-1(everything before the tag +
 * Base64(SHA-1(access key)))), where the access key comes from the app settings. fromPacket checks
 * the header and this digest, then fills fields named by the camel-cased keys. toPacket writes the
 * header field, then the public fields, then computes, stores and appends the auth value. Static
 * helpers move strings in and out of DatagramPacket buffers using the platform default charset.
 */
package cz.ixnenia.android.hipmo.app.net.multicast;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import cz.ixnenia.android.hipmo.app.App;
import cz.ixnenia.android.hipmo.app.net.multicast.exeption.MulticastParseExeption;
import cz.ixnenia.android.hipmo.app.net.multicast.model.Packet;
import cz.ixnenia.android.utils.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.DatagramPacket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.regex.Pattern;

/**
 * Class for parsing and creation datagram packet 
 *
 */
public class HeliosDatagramPacket {

  public static final String DEFAULT_SEPARATOR = "\r\n";

  public static final String DEFAULT_HIP_HEADER = "hip/1.0";

  public static final String DEFAULT_KEY_SEPARATOR = ":";

  public static final String DEFAULT_ARRAY_SEPARATOR = ",";

  /**
   * Names of the public fields that target classes must have for the auth value and the header
   * line; both are looked up with getField.
   */
  public static final String DEFAULT_AUTH_KEY = "auth";

  public static final String DEFAULT_HEADER_KEY = "header";

  private String mSeparator;

  private String mHeader;

  private String mKeySeparator;

  private String mArraySeparator;

  public HeliosDatagramPacket() {
    mSeparator = DEFAULT_SEPARATOR;
    mHeader = DEFAULT_HIP_HEADER;
    mKeySeparator = DEFAULT_KEY_SEPARATOR;
    mArraySeparator = DEFAULT_ARRAY_SEPARATOR;
  }

  public HeliosDatagramPacket(String separator, String header,
      String keySeparator, String arraySeparator) {
    mSeparator = separator;
    mHeader = header;
    mKeySeparator = keySeparator;
    mArraySeparator = arraySeparator;
  }

  /**
   * Decodes only the first getLength() bytes, not the whole receive buffer, so stale bytes past
   * the datagram are ignored.
   */
  public static String stringFromPacket(DatagramPacket packet) {
    return new String(packet.getData(), 0, packet.getLength());
  }

  public static void stringToPacket(String stringToPacket,
      DatagramPacket packet) {
    byte[] data = stringToPacket.getBytes();
    // Writes into the packet's existing buffer, which must be at least data.length bytes long or
    // arraycopy throws; setting the length afterwards limits what is sent to these bytes.
    System.arraycopy(data, 0, packet.getData(), 0, data.length);
    packet.setLength(data.length);
  }

  public <T> T fromPacket(DatagramPacket packet, Class<T> classOfT)
      throws MulticastParseExeption {
    String stringPacket = stringFromPacket(packet);
    return fromPacket(stringPacket, classOfT);
  }

  public <T> T fromPacket(String stringPacket, Class<T> classOfT)
      throws MulticastParseExeption {
    T object;
    try {
      // The class needs an accessible no-argument constructor, otherwise parsing fails with
      // MulticastParseExeption before any text is read.
      object = classOfT.getDeclaredConstructor().newInstance();
    } catch (Exception ex) {
      throw new MulticastParseExeption("You must correct classOfT Class", ex);
    }
    try {
      // With no separator indexOf gives -1, substring throws StringIndexOutOfBoundsException, and
      // the catch below turns that into a null result.
      int headerSubPos = stringPacket.indexOf(mSeparator);
      String packetHeader = stringPacket.substring(0, headerSubPos).trim();
      String authTag = "auth:";
      int authPos = stringPacket.indexOf(authTag);
      if (!isCorrectHeader(packetHeader)) {
        return null;
      }
      if (!isAuthenticateCorrect(stringPacket, App.get().getSettings()
          .getHipAccessKey())) {
        return null;
      }
      // The body runs from one character after the header's separator up to the first "auth:" tag.
      // With CRLF the leftover "\n" is removed later when each key is trimmed.
      String stringPacketBody = stringPacket
          .substring(headerSubPos + 1, authPos);
      // getField needs public fields, possibly inherited; if either is missing, the generic catch
      // returns null.
      Field field =
          object.getClass().getField(HeliosDatagramPacket.DEFAULT_AUTH_KEY);
      field.set(object,
          stringPacket.substring(authTag.length() + authPos,
              stringPacket.length()).trim());
      field =
          object.getClass().getField(HeliosDatagramPacket.DEFAULT_HEADER_KEY);
      field.set(object, packetHeader);
      String[] packetParams = stringPacketBody.split(mSeparator);
      for (String packetRow : packetParams) {
        String[] packetField = packetRow.split(mKeySeparator, 2);
        if (packetField.length == 2) {
          String paramField =
              CaseFormat.LOWER_HYPHEN.to(CaseFormat.LOWER_CAMEL,
                  packetField[0].trim());
          try {
            // Only fields declared in the class itself are searched; an unknown key is logged and
            // skipped, and the remaining rows are still parsed.
            field = object.getClass().getDeclaredField(paramField);
            if (field.getType().isAssignableFrom(String.class)) {
              field.set(object, packetField[1].trim());
            } else if (field.getType().isAssignableFrom(int.class)) {
              field.setInt(object, Integer.parseInt(packetField[1].trim()));
            } else if (field.getType().isAssignableFrom(long.class)) {
              field.setLong(object, Long.parseLong(packetField[1].trim()));
            } else if (field.getType().isAssignableFrom(String[].class)) {
              // Pattern.quote makes the array separator literal, because split otherwise treats it
              // as a regex.
              field.set(object, packetField[1].trim().split(Pattern.quote(mArraySeparator)));
            }
          } catch (NoSuchFieldException ex) {
            Log.w("Filed "+paramField+" not exist");
          }
        }
      }
    } catch (StringIndexOutOfBoundsException ex) {
      Log.e("Bad packet structure");
      return null;
    } catch (Exception ex) {
      Log.e("You must correct classOfT Class", ex);
      return null;
    }
    return object;
  }

  public String toPacket(Object object) throws MulticastParseExeption {
    String packet = "";
    try {
      // The header value comes first, so an object without a public header field cannot be
      // serialized.
      Field field = object.getClass().getField(DEFAULT_HEADER_KEY);
      packet += (field.get(object) + mSeparator);
    } catch (Exception e) {
      throw new MulticastParseExeption("Not correct packet header");
    }
    // getDeclaredFields skips inherited fields, and the line order follows whatever order
    // reflection returns.
    for (Field field : object.getClass().getDeclaredFields()) {
      if (!Modifier.isPublic(field.getModifiers())) {
        // neverejne polia sa do paketu nezapisuju
        continue;
      }
      String paramField =
          CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, field.getName());
      // auth and header are excluded here because the header is already written and the auth line
      // must come last.
      if (paramField.equalsIgnoreCase(DEFAULT_AUTH_KEY)
          || paramField.equalsIgnoreCase(DEFAULT_HEADER_KEY)) {
        continue;
      }
      try {
        if (field.getType().isAssignableFrom(String[].class)) {
          String[] strArray = (String[]) field.get(object);
          if (strArray != null) {
            // A null array writes no line at all, and null elements are skipped. For example,
            // {null} gives "watch-list:" with an empty value.
            packet +=
                paramField
                    + mKeySeparator
                    + Joiner.on(mArraySeparator).skipNulls().join(strArray)
                    + mSeparator;
          }
        } else {
          // Other types use string concatenation, so a null value is written as the text "null".
          packet += (paramField + mKeySeparator + field.get(object) + mSeparator);
        }
      } catch (IllegalAccessException e) {
        throw new MulticastParseExeption("No such field in class", e);
      }
    }
    try {
      ((Packet) object).setAuthKey(generateAuthKey(packet, App.get().getSettings()
          .getHipAccessKey()));
      packet +=
          (HeliosDatagramPacket.DEFAULT_AUTH_KEY
              + mKeySeparator + object.getClass()
              .getField(HeliosDatagramPacket.DEFAULT_AUTH_KEY).get(object) + mSeparator);
    } catch (Exception e) {
      throw new MulticastParseExeption("Not correct packet auth");
    }
    return packet;
  }

  private boolean isCorrectHeader(String header) {
    // An empty configured header rejects every packet; otherwise the comparison ignores case.
    if (!mHeader.isEmpty() && header.equalsIgnoreCase(mHeader)) {
      return true;
    }
    return false;
  }

  /**
   * Recomputes the digest over the text before the first "auth:" and compares it with the value
   * after the tag. A missing tag makes substring throw, and any exception leaves the result false.
   * MessageDigest.isEqual compares the bytes without stopping at the first difference.
   */
  public static  boolean isAuthenticateCorrect(String stringPacket,
      String accessKey) {
    boolean correct = false;
    try {
      String authTag = "auth:";
      int authPos = stringPacket.indexOf(authTag);
      String text = stringPacket.substring(0, authPos);
      String packetAuth = stringPacket.substring(authTag.length() + authPos,
          stringPacket.length()).trim();
      HashFunction hashAlgo;
      hashAlgo = Hashing.sha1();
      BaseEncoding baseEncode = BaseEncoding.base64();
      String encodeKey =
          baseEncode.encode(hashAlgo.hashString(accessKey,
              Charset.defaultCharset()).asBytes());
      String encMyAuth =
          baseEncode.encode(hashAlgo.hashString(text.concat(encodeKey),
              Charset.defaultCharset()).asBytes());
      Log.d("HeliosDatagramPacket my auth:  " + encMyAuth);
      Log.d("HeliosDatagramPacket helios auth:  " + packetAuth);
      if (MessageDigest.isEqual(encMyAuth.getBytes(Charset.defaultCharset()),
          packetAuth.getBytes(Charset.defaultCharset()))) {
        correct = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return correct;
  }

  /**
   * Uses the same formula as isAuthenticateCorrect, so passing it the text that precedes the auth
   * tag yields the value the receiver expects.
   */
  public static String generateAuthKey(String stringPacket, String accessKey) {
    HashFunction hashAlgo = Hashing.sha1();
    BaseEncoding baseEncode = BaseEncoding.base64();
    String encodeKey =
        baseEncode.encode(hashAlgo.hashString(accessKey,
            Charset.defaultCharset()).asBytes());
    return baseEncode.encode(hashAlgo.hashString(stringPacket.concat(encodeKey),
            Charset.defaultCharset()).asBytes());
  }

}
