/*
 * Converts supported Java values to and from self-describing byte records: a 5-byte header
 * (version bits, numeric type id, 24-bit big-endian payload length) followed by a type-specific
 * payload. encode uses getClassId and TYPES_MAP to pick a type id, then a per-type encoder builds
 * the payload and stamps it with setHeader. decode and getNextObject check the header with
 * verifyHeader, and parseObject dispatches on the id to the matching decoder. Lists, sets,
 * collections and maps are nested through ByteArrayBackedMap built on this same encoder.
 * Container, marshallable and enum payloads carry a class name before an '@' so the decoder can
 * load the class and rebuild the object.
 */
package com.welmevio.impl.serializable.simple;

import com.welmevio.impl.serializable.ByteArrayBackedMap;
import com.welmevio.serializable.ByteArrayContainer;
import com.welmevio.serializable.ByteArrayEncoder;
import com.welmevio.serializable.ByteArrayMarshallable;
import com.welmevio.util.Constants;
import com.welmevio.util.ReflectionUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dramerio.serializable.InvalidFormatException;
import net.dramerio.util.DateUtil;
import net.dramerio.util.EnumUtil;
import net.dramerio.util.HexStringX;

/**
 * Implements ByteArrayEncoder for format version 1. Its only instance fields are set in the
 * constructor, and the nested ByteArrayBackedMap instances it creates are handed this same
 * encoder.
 */
public class SimpleByteArrayEncoder_V1 implements ByteArrayEncoder {
  /**
   * Stored in the top three bits of the first header byte, so only values 0 to 7 fit; verifyHeader
   * rejects records whose bits differ.
   */
  private static final byte VERSION = 1;
  /**
   * 2^24, one more than the largest value the 3-byte length field can hold (16777215); setHeader
   * refuses payloads of this size or larger.
   */
  private static final long MAX_LENGTH = 16777216;
  /**
   * Shared by encodeDate and decodeDate; both sides must use the same pattern, so changing it
   * affects records already written.
   */
  private static final String DATE_FORMAT = "EEEMMMddHH:mm:ss.SSSZZZyyyy";

  /**
   * Wire type ids paired with the class names they stand for. getClassId searches by name, and
   * every id must lie within minType..maxType and match the string cases in encode and
   * parseObject. The byte-array entry uses the runtime name of byte[].
   */
  private static final String[][] TYPES_MAP = {
    {"30", String.class.getName()},
    {"31", Boolean.class.getName()},
    {"32", Integer.class.getName()},
    {"33", Long.class.getName()},
    {"34", Double.class.getName()},
    {"35", Date.class.getName()},
    {"36", List.class.getName()},
    {"37", Set.class.getName()},
    {"38", Collection.class.getName()},
    {"39", Map.class.getName()},
    {"40", new byte[0].getClass().getName()},
    {"41", ByteArrayContainer.class.getName()},
    {"42", BigDecimal.class.getName()},
    {"43", ByteArrayMarshallable.class.getName()},
    {"44", Enum.class.getName()},
  };

  /**
   * Short codes for known ByteArrayMarshallable classes; encodeByteArrayMarshallable writes the
   * code as one raw byte instead of the class name, so each entry needs its inverse in
   * CLASSES_MAP_REVERSE.
   */
  private static Map<String, Integer> CLASSES_MAP = new HashMap<String, Integer>();

  static {
    CLASSES_MAP.put("com.welmevio.impl.model.DefaultTagData", 0);
    CLASSES_MAP.put("com.welmevio.impl.model.DefaultReadEvent", 1);
    CLASSES_MAP.put("com.welmevio.impl.model.DefaultSingleDeviceInventory", 2);
    CLASSES_MAP.put("com.welmevio.impl.model.DefaultLocatedTagData", 3);
    CLASSES_MAP.put("com.welmevio.impl.model.DefaultAntenna", 4);
    CLASSES_MAP.put("com.welmevio.spec.model.Location", 5);
  }

  /**
   * Inverse of CLASSES_MAP keyed by the decimal text of the code byte, e.g. byte 3 is looked up as
   * "3"; used whenever the class-name part of a marshallable payload is one character long.
   */
  private static Map<String, String> CLASSES_MAP_REVERSE = new HashMap<String, String>();

  static {
    CLASSES_MAP_REVERSE.put("0", "com.welmevio.impl.model.DefaultTagData");
    CLASSES_MAP_REVERSE.put("1", "com.welmevio.impl.model.DefaultReadEvent");
    CLASSES_MAP_REVERSE.put("2", "com.welmevio.impl.model.DefaultSingleDeviceInventory");
    CLASSES_MAP_REVERSE.put("3", "com.welmevio.impl.model.DefaultLocatedTagData");
    CLASSES_MAP_REVERSE.put("4", "com.welmevio.impl.model.DefaultAntenna");
    CLASSES_MAP_REVERSE.put("5", "com.welmevio.spec.model.Location");
  }

  /**
   * Bounds of the type-id byte checked by verifyHeader; they equal the lowest and highest ids in
   * TYPES_MAP.
   */
  private static int minType = 30;
  private static int maxType = 44;

  /**
   * First header byte: VERSION shifted into the top three bits (1 << 5 = 0x20), with the low five
   * bits zero.
   */
  private byte header;
  private String versionString;

  /**
   * Builds the header byte once; getVersion reports the text "30" made here, not the VERSION
   * number.
   */
  public SimpleByteArrayEncoder_V1() {
    byte versionByte = 30;
    versionString = versionByte + "";
    header = (byte) (VERSION << 5);
  }

  public String getVersion() {
    return versionString;
  }

  /**
   * Always 5: one version byte, one type byte, three length bytes.
   */
  public int getHeaderLength() {
    return HEADER_LENGTH;
  }

  /**
   * Throws UnsupportedEncodingException for classes getClassId does not support or payloads of
   * 16777216 bytes or more; a null obj fails in getClass with NullPointerException. Each id calls
   * the encoder for its type, and the casts hold because getClassId chose the id from the object's
   * class.
   */
  public byte[] encode(Object obj) throws UnsupportedEncodingException {
    String classid = getClassId(obj);

    if (classid.equals("30"))
      return encodeString((String) obj, classid);
    if (classid.equals("31"))
      return encodeBoolean((Boolean) obj, classid);
    if (classid.equals("32"))
      return encodeInteger((Integer) obj, classid);
    if (classid.equals("33"))
      return encodeLong((Long) obj, classid);
    if (classid.equals("34"))
      return encodeDouble((Double) obj, classid);
    if (classid.equals("35"))
      return encodeDate((Date) obj, classid);
    if (classid.equals("36"))
      return encodeList((List<Object>) obj, classid);
    if (classid.equals("37"))
      return encodeSet((Set<Object>) obj, classid);
    if (classid.equals("38"))
      return encodeCollection((Collection<Object>) obj, classid);
    if (classid.equals("39"))
      return encodeMap((Map<String, Object>) obj, classid);
    if (classid.equals("40"))
      return encodeByteArray((byte[]) obj, classid);
    if (classid.equals("41"))
      return encodeByteArrayContainer((ByteArrayContainer) obj, classid);
    if (classid.equals("42"))
      return encodeBigDecimal((BigDecimal) obj, classid);
    if (classid.equals("43"))
      return encodeByteArrayMarshallable((ByteArrayMarshallable) obj, classid);
    if (classid.equals("44"))
      return encodeEnum((Enum) obj, classid);

    return null;
  }

  /**
   * Whole-array decoding: null yields null, and verifyHeader is told to demand that the array be
   * exactly one record, header plus payload, with nothing after it.
   */
  public Object decode(byte[] content) throws InvalidFormatException {
    if (content == null)
      return null;

    Header header = verifyHeader(content, 0, true);
    return parseObject(header, content, 0);
  }

  /**
   * Decodes the record starting at offset inside a larger array; trailing bytes are allowed but
   * the whole record must fit. Unlike decode(byte[]), null is not tested first.
   */
  public Object decode(byte[] content, int offset) throws InvalidFormatException {
    Header header = verifyHeader(content, offset, false);
    return parseObject(header, content, offset);
  }

  /**
   * Copies one complete record, header and payload, out of a larger buffer: a record with payload
   * length 7 at offset 12 yields bytes 12..23, so the next record starts at offset plus the
   * returned length.
   */
  public byte[] getNextObject(byte[] content, int offset) throws InvalidFormatException {
    Header header = verifyHeader(content, offset, false);
    byte[] tmp = new byte[header.length + HEADER_LENGTH];
    arrayCopy(content, offset, tmp, 0, tmp.length);
    return tmp;
  }

  /**
   * Dispatches on the type id from the header. Most decoders take the record start and skip the
   * header themselves; decodeByteArray gets the payload start instead, and
   * decodeByteArrayMarshallable gets header plus payload length.
   */
  private Object parseObject(Header header, byte[] content, int offset) {
    String classid = header.classid;
    if (classid.equals("30"))
      return decodeString(content, offset, header.length);
    if (classid.equals("31"))
      return decodeBoolean(content, offset);
    if (classid.equals("32"))
      return decodeInteger(content, offset);
    if (classid.equals("33"))
      return decodeLong(content, offset);
    if (classid.equals("34"))
      return decodeDouble(content, offset, header.length);
    if (classid.equals("35"))
      return decodeDate(content, offset, header.length);
    if (classid.equals("36"))
      return decodeList(content, offset, header.length);
    if (classid.equals("37"))
      return decodeSet(content, offset, header.length);
    if (classid.equals("38"))
      return decodeCollection(content, offset, header.length);
    if (classid.equals("39"))
      return decodeMap(content, offset, header.length);
    // Offset is already advanced past the header here, unlike the other cases.
    if (classid.equals("40"))
      return decodeByteArray(content, offset + HEADER_LENGTH, header.length);
    if (classid.equals("41"))
      return decodeByteArrayContainer(content, offset, header.length);
    if (classid.equals("42"))
      return decodeBigDecimal(content, offset, header.length);
    if (classid.equals("43"))
      return decodeByteArrayMarshallable(content, offset, (header.length + HEADER_LENGTH), header);
    if (classid.equals("44"))
      return decodeEnum(content, offset, header.length);

    return null;
  }

  /**
   * Payload is className@constant. The scan for the first '@' starts right after the header and
   * keeps its position relative to the payload; position 0 means either no separator or an empty
   * class name, and both are rejected.
   */
  private Object decodeEnum(byte[] content, int offset, int length) {
    int separatorIndex = 0;
    for (int i = 0; i < (content.length - offset - HEADER_LENGTH); i++) {
      if (content[offset + HEADER_LENGTH + i] == '@') {
        separatorIndex = i;
        break;
      }
    }

    if (separatorIndex == 0) {
      throw new InvalidFormatException("CLASSNAME_NOT_FOUND");
    }

    String classname = new String(content, offset + HEADER_LENGTH, separatorIndex);
    // Constant text runs from after '@' to the payload end: with payload length 20 and '@' at 14,
    // 20-14-1 = 5 bytes are read.
    String enumname = new String(content, offset + HEADER_LENGTH + separatorIndex + 1, length - separatorIndex - 1);
    try {
      // loadClass rejects names that do not resolve to an Enum subtype with
      // InvalidFormatException; a class that cannot be found is turned into the same message
      // below.
      Class<? extends Enum> clazz = (Class<? extends Enum>) loadClass(classname, Enum.class);
      return EnumUtil.getEnumForString(clazz, enumname);
    } catch (ClassNotFoundException e) {
      throw new InvalidFormatException("CLASSNAME_NOT_FOUND");
    }
  }

  /**
   * Uses the declaring class rather than getClass(), so constants with their own bodies still name
   * their enum type. Java class names cannot contain '@', so the first '@' the decoder finds is
   * this separator. The constant text comes from toString().
   */
  private byte[] encodeEnum(Enum enumValue, String classid) throws UnsupportedEncodingException {
    byte[] classname = enumValue.getDeclaringClass().getName().getBytes();
    byte[] content = enumValue.toString().getBytes();

    byte[] realContent = new byte[classname.length + content.length + 1];

    arrayCopy(classname, 0, realContent, 0, classname.length);
    realContent[classname.length] = '@';
    arrayCopy(content, 0, realContent, classname.length + 1, content.length);

    byte[] bb = new byte[HEADER_LENGTH + realContent.length];
    setHeader(bb, classid, realContent.length);
    setContent(bb, realContent);

    return bb;
  }

  @SuppressWarnings("unchecked")
  private byte[] encodeByteArrayMarshallable(ByteArrayMarshallable obj, String classid) throws UnsupportedEncodingException {
    byte[] classname;
    Integer classNumber = CLASSES_MAP.get(obj.getClass().getName());
    if (classNumber != null) {
      // A one-byte name is what tells decodeByteArrayMarshallable to consult CLASSES_MAP_REVERSE.
      classname = new byte[] { classNumber.byteValue() };
    } else {
      classname = obj.getClass().getName().getBytes();
    }
    byte[] content = obj.toByteArray();

    byte[] realContent = new byte[classname.length + content.length + 1];

    arrayCopy(classname, 0, realContent, 0, classname.length);
    realContent[classname.length] = '@';
    arrayCopy(content, 0, realContent, classname.length + 1, content.length);

    byte[] bb = new byte[HEADER_LENGTH + realContent.length];
    setHeader(bb, classid, realContent.length);
    setContent(bb, realContent);

    return bb;
  }

  @SuppressWarnings({ "rawtypes" })
  private ByteArrayMarshallable decodeByteArrayMarshallable(byte[] content, int offset, int length, Header header) throws InvalidFormatException {
    int separatorIndex = 0;
    for (int i = 0; i < (content.length - offset - HEADER_LENGTH); i++) {
      if (content[offset + HEADER_LENGTH + i] == '@') {
        separatorIndex = i;
        break;
      }
    }

    if (separatorIndex == 0) {
      throw new InvalidFormatException("CLASSNAME_NOT_FOUND");
    }

    String classname = new String(content, offset + HEADER_LENGTH, separatorIndex);
    if (classname.length() == 1) {
      // Uses the byte's numeric value, not its character: byte 2 becomes "2" and maps to
      // DefaultSingleDeviceInventory.
      classname = CLASSES_MAP_REVERSE.get((new String() + content[offset + HEADER_LENGTH]));
      if (classname == null) {
        throw new InvalidFormatException("CLASSNAME_NOT_FOUND: " + new String(content, offset + HEADER_LENGTH, separatorIndex));
      }
    }
    try {
      ByteArrayMarshallable obj = (ByteArrayMarshallable) ReflectionUtil.instantiate(loadClass(classname, ByteArrayMarshallable.class), null);
      if (obj == null) {
        throw new InvalidFormatException("UNABLE_TO_CREATE_OBJECT");
      }

      // length here is header plus payload, so the remainder after '@' is length minus header,
      // name and separator: payload 12 with a one-byte code gives 12+5-5-1-1 = 10 bytes.
      byte[] realContent = new byte[length - HEADER_LENGTH - separatorIndex - 1];
      arrayCopy(content, offset + HEADER_LENGTH + separatorIndex + 1, realContent, 0, realContent.length);
      obj.fromByteArray(realContent);
      return obj;
    } catch (IllegalArgumentException e) {
      throw new InvalidFormatException("INSTANTIATE_ARGUMENT_ERROR. Decoding: " + HexStringX.printHex(content, offset, length));
    } catch (InstantiationException e) {
      throw new InvalidFormatException("INSTANTIATE_ERROR. Decoding: " + HexStringX.printHex(content, offset, length));
    } catch (IllegalAccessException e) {
      throw new InvalidFormatException("INSTANTIATE_ACCESS_ERROR. Decoding: " + HexStringX.printHex(content, offset, length));
    } catch (InvocationTargetException e) {
      throw new InvalidFormatException("INSTANTIATE_INVOCATION_ERROR. Decoding: " + HexStringX.printHex(content, offset, length));
    } catch (ClassNotFoundException e) {
      throw new InvalidFormatException("CLASSNAME_NOT_FOUND. Decoding: " + HexStringX.printHex(content, offset, length));
    }
  }

  /**
   * Parses the text written by encodeBigDecimal; text that is not a number becomes
   * InvalidFormatException quoting it.
   */
  private BigDecimal decodeBigDecimal(byte[] content, int offset, int length) {
    String s = new String(content, offset + HEADER_LENGTH, length);
    try {
      return new BigDecimal(s);
    } catch (NumberFormatException e) {
      throw new InvalidFormatException("NUMBER_FORMAT_ERROR: " + s);
    }
  }

  /**
   * Stores BigDecimal.toString() text, which the BigDecimal(String) constructor reads back with
   * the same value and scale, e.g. 1.50 stays 1.50.
   */
  private byte[] encodeBigDecimal(BigDecimal bd, String classid) throws UnsupportedEncodingException {
    byte[] content = bd.toString().getBytes();
    byte[] bb = new byte[HEADER_LENGTH + content.length];
    setHeader(bb, classid, content.length);
    setContent(bb, content);
    return bb;
  }

  /**
   * Elements become entries keyed "0", "1", ... in iteration order inside a ByteArrayBackedMap
   * built on this encoder, so each element is encoded as its own record and the map's bytes form
   * this record's payload.
   */
  private byte[] encodeList(List<Object> list, String classid) throws UnsupportedEncodingException {
    ByteArrayBackedMap map = new ByteArrayBackedMap(this);
    int counter = 0;
    for (Object item : list) {
      map.put("" + (counter++), item);
    }
    byte[] content = map.toByteArray();
    byte[] bb = new byte[HEADER_LENGTH + content.length];
    setHeader(bb, classid, content.length);
    setContent(bb, content);

    return bb;
  }

  /**
   * Same keyed layout as encodeList; the keys only number elements in the set's iteration order.
   */
  private byte[] encodeSet(Set<Object> set, String classid) throws UnsupportedEncodingException {
    ByteArrayBackedMap map = new ByteArrayBackedMap(this);
    int counter = 0;
    for (Object item : set) {
      map.put("" + (counter++), item);
    }
    byte[] content = map.toByteArray();
    byte[] bb = new byte[HEADER_LENGTH + content.length];
    setHeader(bb, classid, content.length);
    setContent(bb, content);

    return bb;
  }

  /**
   * Same layout as encodeList, for collections that are neither List nor Set; decodeCollection
   * returns them as an ArrayList.
   */
  private byte[] encodeCollection(Collection<Object> collection, String classid) throws UnsupportedEncodingException {
    ByteArrayBackedMap map = new ByteArrayBackedMap(this);
    int counter = 0;
    for (Object item : collection) {
      map.put("" + (counter++), item);
    }
    byte[] content = map.toByteArray();
    byte[] bb = new byte[HEADER_LENGTH + content.length];
    setHeader(bb, classid, content.length);
    setContent(bb, content);

    return bb;
  }

  /**
   * Copies entries into a ByteArrayBackedMap; because keys are read as String, a map with a
   * non-String key fails with ClassCastException in the loop.
   */
  private byte[] encodeMap(Map<String, Object> map, String classid) throws UnsupportedEncodingException {
    ByteArrayBackedMap tmp = new ByteArrayBackedMap(this);
    int counter = 0;
    for (String key : map.keySet()) {
      tmp.put(key, map.get(key));
    }
    byte[] content = tmp.toByteArray();
    byte[] bb = new byte[HEADER_LENGTH + content.length];
    setHeader(bb, classid, content.length);
    setContent(bb, content);

    return bb;
  }

  /**
   * Raw bytes go after the header unchanged; the largest array accepted is 16777215 bytes.
   */
  private byte[] encodeByteArray(byte[] array, String classid) throws UnsupportedEncodingException {
    byte[] bb = new byte[HEADER_LENGTH + array.length];
    setHeader(bb, classid, array.length);
    setContent(bb, array);
    return bb;
  }

  /**
   * Payload is the container's runtime class name, '@', then its own toByteArray bytes; decoding
   * loads that class by name through this class's class loader.
   */
  private byte[] encodeByteArrayContainer(ByteArrayContainer container, String classid) throws UnsupportedEncodingException {
    String classname = container.getClass().getName();

    byte[] classnamebytes = classname.getBytes();
    byte[] containerbytes = container.toByteArray();
    byte[] content = new byte[classnamebytes.length + containerbytes.length + 1];

    arrayCopy(classnamebytes, 0, content, 0, classnamebytes.length);
    content[classnamebytes.length] = '@';
    arrayCopy(containerbytes, 0, content, classnamebytes.length + 1, containerbytes.length);

    byte[] bb = new byte[HEADER_LENGTH + content.length];
    setHeader(bb, classid, content.length);
    setContent(bb, content);

    return bb;
  }

  /**
   * One payload byte, 1 for true and 0 for false; a null Boolean fails on unboxing.
   */
  private byte[] encodeBoolean(Boolean bool, String classid) throws UnsupportedEncodingException {
    byte[] bb = new byte[HEADER_LENGTH + 1];
    setHeader(bb, classid, 1);
    setContent(bb, (bool ? new byte[] { 1 } : new byte[] { 0 }));
    return bb;
  }

  /**
   * Stores Double.toString text, the shortest decimal that parses back to the same double, so NaN
   * and infinities round-trip too; 10000000.0 is written as "1.0E7".
   */
  private byte[] encodeDouble(Double d, String classid) throws UnsupportedEncodingException {
    byte[] content = Double.toString(d).getBytes();
    byte[] bb = new byte[HEADER_LENGTH + content.length];
    setHeader(bb, classid, content.length);
    setContent(bb, content);
    return bb;
  }

  /**
   * Formats the date with DATE_FORMAT through DateUtil and stores that text; decodeDate parses it
   * back with the same pattern.
   */
  private byte[] encodeDate(Date date, String classid) throws UnsupportedEncodingException {
    String s = DateUtil.toNiceDateString(date, DATE_FORMAT);
    byte[] content = s.getBytes();
    byte[] bb = new byte[HEADER_LENGTH + content.length];
    setHeader(bb, classid, content.length);
    setContent(bb, content);
    return bb;
  }

  /**
   * A parse failure becomes InvalidFormatException quoting the text.
   */
  private Date decodeDate(byte[] content, int offset, int length) {
    String s = new String(content, offset + HEADER_LENGTH, length);
    try {
      return DateUtil.parse(s, DATE_FORMAT);
    } catch (ParseException e) {
      throw new InvalidFormatException("DATE_FORMAT_ERROR: " + s);
    }
  }

  /**
   * Rebuilds the ByteArrayBackedMap from the payload and copies its values into an ArrayList in
   * whatever order the map's keySet yields.
   */
  private List<Object> decodeList(byte[] content, int offset, int length) {
    ByteArrayBackedMap tmp = new ByteArrayBackedMap(this);
    tmp.fromByteArray(content, offset + HEADER_LENGTH, length);

    List<Object> list = new ArrayList<Object>();
    for (String key : tmp.keySet()) {
      Object obj = tmp.get(key);
      list.add(obj);
    }

    return list;
  }

  /**
   * Values go into a HashSet, so equal elements collapse and the encoded set's concrete class and
   * order are not kept.
   */
  private Set<Object> decodeSet(byte[] content, int offset, int length) {
    ByteArrayBackedMap tmp = new ByteArrayBackedMap(this);
    tmp.fromByteArray(content, offset + HEADER_LENGTH, length);

    Set<Object> set = new HashSet<Object>();
    for (String key : tmp.keySet()) {
      Object obj = tmp.get(key);
      set.add(obj);
    }

    return set;
  }

  /**
   * Returned as an ArrayList whatever Collection class was encoded.
   */
  private Collection<Object> decodeCollection(byte[] content, int offset, int length) {
    ByteArrayBackedMap tmp = new ByteArrayBackedMap(this);
    tmp.fromByteArray(content, offset + HEADER_LENGTH, length);

    List<Object> list = new ArrayList<Object>();
    for (String key : tmp.keySet()) {
      Object obj = tmp.get(key);
      list.add(obj);
    }

    return list;
  }

  /**
   * Copies decoded entries into a plain HashMap, so the result does not depend on the
   * ByteArrayBackedMap.
   */
  private Map<String, Object> decodeMap(byte[] content, int offset, int length) {
    ByteArrayBackedMap tmp = new ByteArrayBackedMap(this);
    tmp.fromByteArray(content, offset + HEADER_LENGTH, length);

    Map<String, Object> map = new HashMap<String, Object>();
    for (String key : tmp.keySet()) {
      Object obj = tmp.get(key);
      map.put(key, obj);
    }

    return map;
  }

  /**
   * offset is already the payload start (parseObject adds HEADER_LENGTH); returns a new array of
   * length bytes.
   */
  private byte[] decodeByteArray(byte[] content, int offset, int length) {
    byte[] bb = new byte[length];
    arrayCopy(content, offset, bb, 0, bb.length);
    return bb;
  }

  @SuppressWarnings({ "rawtypes" })
  private ByteArrayContainer decodeByteArrayContainer(byte[] content, int offset, int length) {
    int index = 0;
    for (int i = offset + HEADER_LENGTH; i < content.length; i++) {
      if (content[i] == '@') {
        index = i;
        break;
      }
    }
    if (index == 0) {
      throw new InvalidFormatException("CLASSNAME_NOT_FOUND");
    }
    // The name runs from payload start to '@': payload "a.B@xyz" at offset 0 puts '@' at 8, giving
    // 8-0-5 = 3 bytes.
    String classname = new String(content, offset + HEADER_LENGTH, index - offset - HEADER_LENGTH);
    try {
      // The encoder itself is passed to ReflectionUtil.instantiate here, whereas the marshallable
      // path passes null.
      ByteArrayContainer obj = (ByteArrayContainer) ReflectionUtil.instantiate(loadClass(classname, ByteArrayContainer.class), this);
      if (obj == null)
        throw new InvalidFormatException("UNABLE_TO_CREATE_OBJECT");
      // Bytes from after '@' to the payload end: for the example above, 0+5+7-8-1 = 3 bytes,
      // "xyz".
      byte[] realContent = new byte[offset + HEADER_LENGTH + length - index - 1];
      arrayCopy(content, index + 1, realContent, 0, realContent.length);
      obj.fromByteArray(realContent);
      return obj;
    } catch (IllegalArgumentException e) {
      throw new InvalidFormatException("INSTANTIATE_ARGUMENT_ERROR. Decoding: " + HexStringX.printHex(content, offset, length));
    } catch (InstantiationException e) {
      throw new InvalidFormatException("INSTANTIATE_ERROR. Decoding: " + HexStringX.printHex(content, offset, length));
    } catch (IllegalAccessException e) {
      throw new InvalidFormatException("INSTANTIATE_ACCESS_ERROR. Decoding: " + HexStringX.printHex(content, offset, length));
    } catch (InvocationTargetException e) {
      throw new InvalidFormatException("INSTANTIATE_INVOCATION_ERROR. Decoding: " + HexStringX.printHex(content, offset, length));
    } catch (ClassNotFoundException e) {
      throw new InvalidFormatException("CLASSNAME_NOT_FOUND. Decoding: " + HexStringX.printHex(content, offset, length));
    }
  }

  /**
   * Any nonzero payload byte reads as true.
   */
  private boolean decodeBoolean(byte[] content, int offset) {
    return (content[offset + HEADER_LENGTH] == 0 ? false : true);
  }

  /**
   * Four payload bytes, most significant first: -2 becomes FF FF FF FE.
   */
  private byte[] encodeInteger(Integer integer, String classid) throws UnsupportedEncodingException {
    byte[] bb = new byte[HEADER_LENGTH + 4];

    setHeader(bb, classid, 4);

    byte[] content = new byte[4];

    content[0] = (byte) ((integer >> 24) & 0xFF);
    content[1] = (byte) ((integer >> 16) & 0xFF);
    content[2] = (byte) ((integer >> 8) & 0xFF);
    content[3] = (byte) ((integer >> 0) & 0xFF);

    setContent(bb, content);
    return bb;
  }

  /**
   * Eight payload bytes, most significant first, like encodeInteger.
   */
  private byte[] encodeLong(Long value, String classid) throws UnsupportedEncodingException {
    byte[] bb = new byte[HEADER_LENGTH + 8];

    setHeader(bb, classid, 8);

    byte[] content = new byte[8];

    content[0] = (byte) ((value >> 56) & 0xFF);
    content[1] = (byte) ((value >> 48) & 0xFF);
    content[2] = (byte) ((value >> 40) & 0xFF);
    content[3] = (byte) ((value >> 32) & 0xFF);
    content[4] = (byte) ((value >> 24) & 0xFF);
    content[5] = (byte) ((value >> 16) & 0xFF);
    content[6] = (byte) ((value >> 8) & 0xFF);
    content[7] = (byte) ((value >> 0) & 0xFF);

    setContent(bb, content);
    return bb;
  }

  /**
   * Java bytes are signed, so each shifted byte is masked to its own 8-bit lane to drop
   * sign-extended bits; ~0xFFFFFF equals 0xFF000000. Lanes never overlap, so += acts as OR: FF FF
   * FF FE gives 0xFF000000 + 0xFF0000 + 0xFF00 + 0xFE = -2.
   */
  private int decodeInteger(byte[] content, int offset) {
    int value = ((content[offset + HEADER_LENGTH] << 24) & (~ 0xFFFFFF));
    value += ((content[offset + HEADER_LENGTH + 1] << 16) & 0xFF0000);
    value += ((content[offset + HEADER_LENGTH + 2] << 8) & 0xFF00);
    value += ((content[offset + HEADER_LENGTH + 3] << 0) & 0xFF);
    return value;
  }

  /**
   * Same lane masking over eight bytes; each byte is widened to long before shifting so shifts of
   * 32 or more are not taken modulo 32, and ~0xFFFFFFFFFFFFFFL keeps only the top byte.
   */
  private long decodeLong(byte[] content, int offset) {
    long value = (((long) content[offset + HEADER_LENGTH] << 56) & (~ 0xFFFFFFFFFFFFFFL));
    value += (((long) content[offset + HEADER_LENGTH + 1] << 48) & 0xFF000000000000L);
    value += (((long) content[offset + HEADER_LENGTH + 2] << 40) & 0xFF0000000000L);
    value += (((long) content[offset + HEADER_LENGTH + 3] << 32) & 0xFF00000000L);
    value += (((long) content[offset + HEADER_LENGTH + 4] << 24) & 0xFF000000L);
    value += (((long) content[offset + HEADER_LENGTH + 5] << 16) & 0xFF0000L);
    value += (((long) content[offset + HEADER_LENGTH + 6] << 8) & 0xFF00L);
    value += (((long) content[offset + HEADER_LENGTH + 7] << 0) & 0xFFL);
    return value;
  }

  /**
   * Uses the platform default charset; decodeString does too, so encoding and decoding sides must
   * share it. The header length counts bytes, not characters.
   */
  private byte[] encodeString(String s, String classid) throws UnsupportedEncodingException {
    byte[] content = s.getBytes();
    byte[] bb = new byte[content.length + HEADER_LENGTH];
    setHeader(bb, classid, content.length);
    for (int i = HEADER_LENGTH; i < bb.length; i++) {
      bb[i] = content[i - HEADER_LENGTH];
    }
    return bb;
  }

  /**
   * Reads exactly length bytes after the header with the default charset.
   */
  private String decodeString(byte[] content, int offset, int length) {
    return new String(content, offset + HEADER_LENGTH, length);
  }

  /**
   * Parses the Double.toString text; malformed text becomes InvalidFormatException quoting it.
   */
  private Double decodeDouble(byte[] content, int offset, int length) {
    String s = new String(content, offset + HEADER_LENGTH, length);
    try {
      return Double.parseDouble(s);
    } catch (NumberFormatException e) {
      throw new InvalidFormatException("NUMBER_FORMAT_ERROR: " + s);
    }
  }

  /**
   * Checks and reads the 5-byte header at offset. With verifyLength, offset must be 0 and the
   * array exactly header plus payload; otherwise the record only has to fit. Bytes 20 1E 00 01 02
   * give version (0x20>>5)&7 = 1, type 30 and length 0x0102 = 258.
   */
  private Header verifyHeader(byte[] content, int offset, boolean verifyLength) {
    if ((offset > 0) & (verifyLength)) {
      throw new InvalidFormatException("INVALID_PARAMS");
    }
    // Ensures all five header bytes exist before any are read.
    if (content.length < offset + HEADER_LENGTH) {
      throw new InvalidFormatException("LENGTH_TOO_SMALL: " + content.length);
    }

    // The & 0x07 discards sign-extended bits from shifting a signed byte, leaving the three
    // version bits.
    byte version = (byte) ((content[offset] >> 5) & 0x07);
    if (version != VERSION)
      throw new InvalidFormatException("INVALID_VERSION: " + version);

    // Ids outside 30..44 are rejected, so parseObject only sees ids it has a case for.
    byte c = content[offset + 1];
    if ((c < minType) || (c > maxType))
      throw new InvalidFormatException("UNKNOWN_TYPE: " + c);

    // 24-bit big-endian length from bytes 2..4, each byte masked to its own lane; it is at most
    // 16777215.
    int length = (content[offset + 4] & 0xFF);
    length += ((content[offset + 3] << 8) & 0xFF00);
    length += ((content[offset + 2] << 16) & 0xFF0000);

    if (verifyLength == false) {
      if ((offset + length + HEADER_LENGTH) > content.length) {
        throw new InvalidFormatException("INVALID_LENGTH: " + content.length + " and should be at least " + (length + HEADER_LENGTH));
      }
    } else if ((length + HEADER_LENGTH) != content.length) {
      throw new InvalidFormatException("INVALID_LENGTH: " + content.length + " and should be " + (length + HEADER_LENGTH));
    }

    // The type id is carried as decimal text, e.g. 30 becomes "30", to match the string
    // comparisons in parseObject.
    return new Header(version, c + "", length);
  }

  /**
   * bb must already be sized HEADER_LENGTH plus the payload length.
   */
  private void setContent(byte[] bb, byte[] content) {
    arrayCopy(content, 0, bb, HEADER_LENGTH, content.length);
  }

  /**
   * Writes version byte, type id and 3-byte big-endian length; length 258 becomes 00 01 02 in
   * bytes 2..4. Lengths of 16777216 and up are refused before anything is written.
   */
  private void setHeader(byte[] bb, String classid, int length) throws UnsupportedEncodingException {
    if (length >= MAX_LENGTH)
      throw new UnsupportedEncodingException("LENGTH_TOO_BIG: " + length);

    bb[0] = header;
    // classid is decimal text such as "41"; Byte parsing turns it back into the numeric id.
    bb[1] = new Byte(classid);

    bb[4] = (byte) (length & 0xFF);
    bb[3] = (byte) ((length >> 8) & 0xFF);
    bb[2] = (byte) ((length >> 16) & 0xFF);
  }

  /**
   * Linear lookup from type id to class name in TYPES_MAP; an unknown id raises
   * UnsupportedEncodingException.
   */
  private String getClassnameFromId(String classid) throws UnsupportedEncodingException {
    for (int i = 0; i < TYPES_MAP.length; i++) {
      if (TYPES_MAP[i][0].equals(classid))
        return TYPES_MAP[i][1];
    }
    throw new UnsupportedEncodingException("CLASS_NOT_SUPPORTED: " + classid);
  }

  /**
   * Reduces the object to a TYPES_MAP class name. ByteArrayContainer is tested first, so a
   * container that is also a Map gets id 41, and List and Set come before Collection so they keep
   * ids 36 and 37. Other values must match a listed class exactly, so a Date subclass is refused.
   */
  private String getClassId(Object obj) throws UnsupportedEncodingException {
    String classname = obj.getClass().getName();
    if (obj instanceof ByteArrayContainer)
      classname = ByteArrayContainer.class.getName();
    else if (obj instanceof List)
      classname = List.class.getName();
    else if (obj instanceof Set)
      classname = Set.class.getName();
    else if (obj instanceof Collection)
      classname = Collection.class.getName();
    else if (obj instanceof Map)
      classname = Map.class.getName();
    else if (obj instanceof ByteArrayMarshallable)
      classname = ByteArrayMarshallable.class.getName();
    else if (obj instanceof Enum)
      classname = Enum.class.getName();

    for (int i = 0; i < TYPES_MAP.length; i++) {
      if (TYPES_MAP[i][1].equals(classname)) {
        return TYPES_MAP[i][0];
      }
    }
    throw new UnsupportedEncodingException("CLASS_NOT_SUPPORTED: " + classname);
  }

  /**
   * System.arraycopy throws IndexOutOfBoundsException when a declared length runs past either
   * array.
   */
  private void arrayCopy(byte[] src, int srcPos, byte[] dest, int destPos, int length) {
    System.arraycopy(src, srcPos, dest, destPos, length);
  }

  /**
   * Resolves a class named in the data without initializing it, then rejects anything not
   * assignable to expected with InvalidFormatException, so decoders only instantiate the kind they
   * asked for.
   */
  private static Class<?> loadClass(String classname, Class<?> expected) throws ClassNotFoundException {
    Class<?> clazz = Class.forName(classname, false, SimpleByteArrayEncoder_V1.class.getClassLoader());
    if (!expected.isAssignableFrom(clazz)) {
      throw new InvalidFormatException("CLASSNAME_NOT_FOUND: " + classname);
    }
    return clazz;
  }

  /**
   * Values read by verifyHeader: version bits, type id as decimal text, and payload length
   * excluding the header.
   */
  private static class Header {
    byte version;
    String classid;
    int length;

    public Header(byte v, String classid, int length) {
      this.version = v;
      this.classid = classid;
      this.length = length;
    }
  }

  /**
   * Version byte, type byte and three length bytes.
   */
  private static final int HEADER_LENGTH = 5;

  /* for testing */
  public static class DummyContainer implements ByteArrayContainer {
    /**
     * Test payload; toByteArray writes it as a nested String record and fromByteArray replaces it.
     */
    String s = "This is a test";
    /**
     * Used by toByteArray and fromByteArray; the no-argument constructor leaves it null.
     */
    private ByteArrayEncoder encoder;

    public DummyContainer() {
    }

    public DummyContainer(ByteArrayEncoder encoder) {
      this.encoder = encoder;
    }

    /**
     * The Map methods return fixed values; only the byte conversion methods do work.
     */
    public int size() {
      return 0;
    }

    public boolean isEmpty() {
      return false;
    }

    public boolean containsKey(Object key) {
      return false;
    }

    public boolean containsValue(Object value) {
      return false;
    }

    @SuppressWarnings("unused")
    public Object get(Object key) {
      return null;
    }

    @SuppressWarnings("unused")
    public Object put(String key, Object value) {
      return null;
    }

    @SuppressWarnings("unused")
    public Object remove(Object key) {
      return null;
    }

    @SuppressWarnings("unused")
    public void putAll(Map<? extends String, ? extends Object> m) {
    }

    public void clear() {
    }

    public Set<String> keySet() {
      return null;
    }

    @SuppressWarnings("unused")
    public Collection<Object> values() {
      return null;
    }

    @SuppressWarnings("unused")
    public Set<Map.Entry<String, Object>> entrySet() {
      return null;
    }

    /**
     * Produces a full String record, header included, so the bytes after '@' in the container
     * payload form a record that fromByteArray can decode whole.
     */
    public byte[] toByteArray() {
      try {
        return encoder.encode(s);
      } catch (UnsupportedEncodingException ex) {
        ex.printStackTrace();
        return null;
      }
    }

    /**
     * Uses whole-array decode, which requires content to be exactly one record.
     */
    public void fromByteArray(byte[] content) throws InvalidFormatException {
      s = (String) encoder.decode(content);
    }

    @SuppressWarnings("unused")
    public void fromByteArray(byte[] content, int offset, int length) {

    }
  }

  /**
   * Times 100000 encodings of one short string and prints the total in microseconds; the results
   * are discarded.
   */
  public static void main(String[] args) {
    try {
      SimpleByteArrayEncoder_V1 enc = new SimpleByteArrayEncoder_V1();

      String s = "dgfdg dsfg sdfhkhj87f6h ffg dfgsdf gg";
      byte[] bb;
      int rounds = 100000;

      long start = System.nanoTime();
      for (int i = 0; i < rounds; i++) {
        bb = enc.encode(s);
      }
      System.out.println("TOTAL: " + (System.nanoTime() - start) / 1000 + " us");

    } catch (Exception ex) {
    }
  }

  /**
   * Round-trip demo for a string, an enum, Boolean, Integer, Long, Double, Date, a List and a
   * DummyContainer, printing each encoding in hex and the decoded value.
   */
  public static void main2(String[] args) {
    try {
      SimpleByteArrayEncoder_V1 enc = new SimpleByteArrayEncoder_V1();

      System.out.println(enc.getVersion());

      // About 900 bytes once encoded, so the length field uses two of its three bytes.
      String s = "This is the first encoded message." + "This is the first encoded message." + "This is the first encoded message"
          + "This is the first encoded message." + "This is the first encoded message." + "This is the first encoded message."
          + "This is the first encoded message" + "This is the first encoded message." + "This is the first encoded message."
          + "This is the first encoded message." + "This is the first encoded message" + "This is the first encoded message."
          + "This is the first encoded message." + "This is the first encoded message." + "This is the first encoded message"
          + "This is the first encoded message." + "This is the first encoded message." + "This is the first encoded message."
          + "This is the first encoded message" + "This is the first encoded message." + "This is the first encoded message."
          + "This is the first encoded message." + "This is the first encoded message" + "This is the first encoded message."
          + "This is the first encoded message." + "This is the first encoded message." + "This is the first encoded message";

      byte[] bb = enc.encode(s);

      System.out.println("String encoded: " + HexStringX.printHex(bb));

      String decoded = (String) enc.decode(bb);
      System.out.println("String devoded: " + decoded);

      Constants.TRUE_FALSE_MAYBE enumValue = Constants.TRUE_FALSE_MAYBE.MAYBE;
      bb = enc.encode(enumValue);

      System.out.println("enum encoded: " + HexStringX.printHex(bb));

      Constants.TRUE_FALSE_MAYBE decodedEnum = (Constants.TRUE_FALSE_MAYBE) enc.decode(bb);
      System.out.println("enum[" + enumValue + "] decoded: " + decodedEnum);

      Boolean flag = true;
      bb = enc.encode(flag);

      System.out.println("boolean encoded: " + HexStringX.printHex(bb));

      // decode returns Object; these casts unbox the Boolean, Integer, Long and Double the
      // decoders produce.
      boolean decodedFlag = (boolean) enc.decode(bb);
      System.out.println("boolean decoded: " + Boolean.toString(decodedFlag));

      Integer number = 1548734572;

      bb = enc.encode(number);

      System.out.println("int encoded: " + HexStringX.printHex(bb));

      int decodedNumber = (int) enc.decode(bb);
      System.out.println("int decoded: " + decodedNumber);

      Long l = 9111111111548734572L;

      bb = enc.encode(l);

      System.out.println("long encoded: " + HexStringX.printHex(bb));

      long decodedNumberLong = (long) enc.decode(bb);
      System.out.println("long decoded: " + decodedNumberLong);

      Double d = 9548734572.2345;

      bb = enc.encode(d);

      System.out.println("double encoded: " + HexStringX.printHex(bb));

      double decodedDouble = (double) enc.decode(bb);
      System.out.println("double decoded: " + decodedDouble);

      Date date = new Date();
      bb = enc.encode(date);
      System.out.println("original date: " + date);

      System.out.println("date encoded: " + HexStringX.printHex(bb));

      Thread.sleep(1000);

      Date date2 = (Date) enc.decode(bb);
      System.out.println("double decoded: " + date2);

      List<String> list = new ArrayList<String>();
      list.add("s1");
      list.add("s2");
      list.add("s3");

      bb = enc.encode(list);

      System.out.println("List encoded: " + HexStringX.printHex(bb));

      List<?> list2 = (List<?>) enc.decode(bb);
      System.out.println("List decoded: " + list2);

      // Built with the encoder so its toByteArray can encode its string.
      DummyContainer dc = new DummyContainer(enc);

      bb = enc.encode(dc);

      System.out.println("DummyContainer encoded: " + HexStringX.printHex(bb));

      // Decoding creates a new DummyContainer through ReflectionUtil and feeds it the bytes after
      // '@'.
      DummyContainer dc2 = (DummyContainer) enc.decode(bb);
      System.out.println("DummyContainer decoded: " + dc2);

    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
