/*
 * Converts between bytes, shorts and ints and their hexadecimal text, and offers small helpers on
 * hex strings. Output methods turn each byte into two lowercase hex digits, high nibble first,
 * either into a String (the printHex family) or straight into an OutputStream or ByteBuffer
 * (exportHex). Most parsing methods first strip an optional 0x or 0X prefix with cleanHex, cut the
 * text into fixed-width groups and map each digit with valueFromHexChar, which accepts both letter
 * cases and throws NumberFormatException otherwise. All members are static and keep no state.
 */
package net.dramerio.util;

import com.welmevio.util.BitUtil;
import com.welmevio.util.ByteUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * This class contains method to be used as utilities to convert data in other formats to Hexadecimal String
 */
public final class HexStringX
{
  /**
   * Eight hex digits of four bits each fill the 32 bits of an int.
   */
  public static final int MAX_LENGTH_HEX_STRING_TO_INT = 8 ;
  public static final int LEFT_BITS = 0;
  public static final int RIGHT_BITS = 1;
  public static final int INTEGER_LENGTH = 4;


  public static String printHex( byte b )
  {
    return printHex( new byte[]{ b } );
  }

  public static String printHex( byte[] b )
  {
    if( null == b )
    	return null;
    
    return printHex( b, 0, b.length );
  }

  public static String printHex( byte[] buf, int start, int length )
  {
	  return printHex( buf, start, length, false );
  }
  
  /**
   * Each byte takes two chars, plus a separating space between bytes when includeWhites is set, so
   * n bytes need 3n-1 chars; e.g. {23,45} gives "17 2d" with spaces and "172d" without. The length
   * > 0 guard keeps the spaced size from becoming -1 for an empty range.
   */
  public static String printHex( byte[] buf, int start, int length, boolean includeWhites ){
          char cc[] = new char[includeWhites && length > 0 ? (3 * length) - 1 : 2 * length];
          for (int i = 0 ; i < length ; i++) {
              // Masking before the shift keeps the sign of a negative byte out of the high nibble:
              // -1 (0xff) gives h=15 and l=15.
              int h = (buf[start + i] & 0xf0) >> 4;
              int l = (buf[start + i] & 0x0f);
              cc[i * (includeWhites ? 3 : 2)] = (char) ((h > 9) ? ('a' + h - 10) : ('0' + h));
              cc[i * (includeWhites ? 3 : 2) + 1] = (char) ((l > 9) ? ('a' + l - 10) : ('0' + l));
              if (includeWhites && i < length -1 )
            	  cc[i * (includeWhites ? 3 : 2) + 2]  = ' ';
              
          }
          return new String(cc);
  }

  /**
   * Writes the same digits as printHex without spaces, one ASCII char per write, and returns the
   * number of chars written, which is twice length.
   */
  public static int exportHex( final byte[] buf, final int start, final int length, final OutputStream os ) throws IOException
  {
	  for( int i = 0; i < length; i++ )
	  {
		  final int h = ( buf[ start + i ] & 0xf0 ) >> 4;
		  final int l = ( buf[ start + i ] & 0x0f );
		  os.write( (char)( ( h > 9 ) ? ( 'a' + (char) h - 10 ) : ( '0' + (char) h ) ) );
		  os.write( (char)( ( l > 9 ) ? ( 'a' + (char) l - 10 ) : ( '0' + (char) l ) ) );
	  }
	  return length * 2;
  }
  
  /**
   * Puts the same digits as single bytes at the buffer's current position, so the buffer needs
   * 2*length bytes of room or put throws BufferOverflowException.
   */
  public static int exportHex( final byte[] buf, final int start, final int length, final ByteBuffer buffer ) throws IOException
  {
    for( int i = 0; i < length; i++ )
	{
		final int h = ( buf[ start + i ] & 0xf0 ) >> 4;
		final int l = ( buf[ start + i ] & 0x0f );
		buffer.put( (byte)( (char)( ( h > 9 ) ? ( 'a' + (char) h - 10 ) : ( '0' + (char) h ) ) ) );
		buffer.put( (byte)( (char)( ( l > 9 ) ? ( 'a' + (char) l - 10 ) : ( '0' + (char) l ) ) ) );
	  }
	  return length * 2;
  }
  
  /**
   * Whole-array form of the stream writer; returns twice the array length.
   */
  public static int exportHex( final byte[] buf, final OutputStream os ) throws IOException
  {
		  final int length = buf.length;
		  for( int i = 0; i < length; i++ )
		  {
			  final int h = ( buf[ i ] & 0xf0 ) >> 4;
			  final int l = ( buf[ i ] & 0x0f );
			  os.write( (char)( ( h > 9 ) ? ( 'a' + (char) h - 10 ) : ( '0' + (char) h ) ) );
			  os.write( (char)( ( l > 9 ) ? ( 'a' + (char) l - 10 ) : ( '0' + (char) l ) ) );
		  }
		  return length * 2;
  }
  
  /**
   * Single-byte form; writes two chars and reports 2.
   */
  public static int exportHex( final byte buf, final OutputStream os ) throws IOException
  {
	  final int h = ( buf & 0xf0 ) >> 4;
	  final int l = ( buf & 0x0f );
	  os.write( (char)( ( h > 9 ) ? ( 'a' + (char) h - 10 ) : ( '0' + (char) h ) ) );
	  os.write( (char)( ( l > 9 ) ? ( 'a' + (char) l - 10 ) : ( '0' + (char) l ) ) );
	  return 2;
  }

  /**
   * After cleanHex the text is read two chars per byte, so "0x1A2B" gives {0x1A, 0x2B}; with an
   * odd count the last char is dropped, e.g. "1A2" gives only {0x1A}.
   */
  public static byte[] getArrayFromHexString( String hexstring ) throws NumberFormatException
  {

    hexstring = cleanHex( hexstring );

    // A string of hex values must have an even number of characters to represent a collection of 8-bit bytes
    int        strlen = hexstring.length();
    String     bytestr;
    byte       pbyte;
    byte [] res    = new byte [ strlen / 2 ];
    for ( int i = 0 ; i < ( strlen / 2 ) ; i++ ){
      bytestr = hexstring.substring( 2 * i , ( 2 * i ) + 2 );
      pbyte = getByteFromPairOfChars( bytestr );
      res[ i ] = pbyte;
    }
    return res;
  }

  /**
   * Unlike the String overload this one does not strip a 0x prefix, so the builder must hold bare
   * hex digits.
   */
  public static byte[] getArrayFromHexString( StringBuilder hexstring ) throws NumberFormatException
  {
    int strlen = hexstring.length();
    String     bytestr;
    byte       pbyte;
    byte [] res    = new byte [ strlen / 2 ];
    for ( int i = 0 ; i < ( strlen / 2 ) ; i++ ){
      bytestr = hexstring.substring( 2 * i , ( 2 * i ) + 2 );
      pbyte = getByteFromPairOfChars( bytestr );
      res[ i ] = pbyte;
    }
    return res;
  }

  /**
   * Four chars per short, high digit first; trailing chars short of a full group are ignored.
   * Values above 7FFF wrap negative in the cast, e.g. "FFFF" gives -1.
   */
  public static short[] getShortArrayFromHexString( String hexstring ) throws NumberFormatException
  {
    hexstring = cleanHex( hexstring );

      int strlen = hexstring.length();
    String     bytestr;
      short       pbyte;
      short [] res    = new short [ strlen / 4 ];
      for ( int i = 0 ; i < ( strlen / 4 ) ; i++ ){
        bytestr = hexstring.substring( 4 * i , ( 4 * i ) + 4 );
        pbyte = getShortFromQuadChars( bytestr );
        res[ i ] = pbyte;
      }
      return res;
    
  }

  /**
   * startIndex and endIndex index the text after the prefix is stripped, and (endIndex -
   * startIndex)/2 bytes are read starting at startIndex.
   */
  public static byte[] getArrayFromHexString( String hexstring , int startIndex , int endIndex ) throws NumberFormatException
  {
    hexstring = cleanHex( hexstring );


    int strlen = endIndex - startIndex ;
    String     bytestr;
      byte       pbyte;
      byte [] res    = new byte [ strlen / 2 ];
      for ( int i = 0 ; i < ( strlen / 2 ) ; i++ ){
        bytestr = hexstring.substring( ( 2 * i ) + startIndex , ( 2 * i )+ startIndex + 2 );
        pbyte = getByteFromPairOfChars( bytestr );
        res[ i ] = pbyte;
      }
      return res;
    
  }

  /**
   * Big-endian: 0x01020304 gives {1,2,3,4}.
   */
  public static byte [] getArrayFromInt( int i ){
    byte [] res = new byte[4];
    res[ 0 ] = (byte)( ( i >> (3 * 8 ) ) & 0x000000FF );
    res[ 1 ] = (byte)( ( i >> (2 * 8 ) ) & 0x000000FF );
    res[ 2 ] = (byte)( ( i >> (1 * 8 ) ) & 0x000000FF );
    res[ 3 ] = (byte)( ( i >> (0 * 8 ) ) & 0x000000FF );
    return res;
  }

  /**
   * High 16 bits first: 0x00010002 gives {1,2}.
   */
  public static short [] getShortArrayFromInt( int i ){
    short [] res = new short[2];
    res[ 0 ] = (short)( ( i >> ( 1 * 16 ) ) & 0x0000FFFF );
    res[ 1 ] = (short)( ( i >> ( 0 * 16 ) ) & 0x0000FFFF );
    return res;
  }

  /**
   * Needs at least two hex digits after the prefix, or the empty result array makes bb[0] throw.
   */
  public static byte getByteFromHexString( String hexstring ) throws NumberFormatException
  {
      byte [] bb = getArrayFromHexString(hexstring ) ;
      return bb[ 0 ];
  }

  /**
   * Combines two digits into 0..255 and returns them as a signed byte, so "ff" gives -1.
   */
  public static byte getByteFromPairOfChars( String poc ) throws NumberFormatException
  {
	  	int value = getIntFromPairOfChars( poc );
	    return getUnsignedByteFromInt( value );
  }

  public static short getShortFromQuadChars( String poc ) throws NumberFormatException
  {
        // The prefix is stripped here as well, and exactly the first four remaining chars are
        // used, weighted 4096, 256, 16 and 1.
        poc = cleanHex( poc );
        char            ch1   = poc.charAt( 0 );
        char            ch2   = poc.charAt( 1 );
        char            ch3   = poc.charAt( 2 );
        char            ch4   = poc.charAt( 3 );
        short            num   = (short)(
                                 (valueFromHexChar( ch1 ) * 16 * 16 * 16)
                               + (valueFromHexChar( ch2 ) * 16 * 16)
                               + (valueFromHexChar( ch3 ) * 16)
                               + valueFromHexChar( ch4 )

                                );
    return num;
  }


  /**
   * Accepts 0..255 and yields the byte with the same low eight bits: 200 gives 200-256=-56, whose
   * bits are 0xC8, and 5 gives -251, which the cast wraps back to 5.
   */
  public static byte getUnsignedByteFromInt( int val ) throws NumberFormatException{

    if ( val > 255 || val < 0 ){
      throw new NumberFormatException( "Exceded value [0..255] " + (long)val );
    }else{
      byte pbyte = (byte)( val - 256 );
      return( pbyte );
    }

  }
  /**
   * Only the first two chars after the prefix are used: "0x7f" gives 7*16+15=127.
   */
  public static int getIntFromPairOfChars( String poc ) throws NumberFormatException
  {
    poc = cleanHex( poc );

      char            ch1   = poc.charAt( 0 );
      char            ch2   = poc.charAt( 1 );
      int            num   = ( valueFromHexChar( ch1 ) * 16 ) + valueFromHexChar( ch2 );
      return num;
  }

  public static long getLongFromHexChar( String poc ) throws NumberFormatException{
	  return getLongFromHexChar(poc, false);
  }
  
  /**
   * poc contains the hexchar used to get the long
   */
  public static long getLongFromHexChar( String poc , boolean littleEndian ) throws NumberFormatException{
	    poc = cleanHex( poc );
        // The mask handed on is built by StringUtil.expandString with 'F' as fill char and poc's
        // length.
        String mask = StringUtil.expandString( "" , poc.length() , 'F' , 0 );
        return getLongFromHexChar( poc , mask , littleEndian );
  }

  /**
   * poc contains the hexchar used to get the long
   */
  public static long getLongFromHexChar( String poc , String mask , boolean littleEndian ) throws NumberFormatException{
	  
      int mlen = mask.length();
      
      // poc and mask must have the same length, otherwise a RuntimeException is thrown.
      if( poc.length() != mlen )
    	  throw new RuntimeException("INVALID MASK LENGTH");
      
      long            retValue = 0;
    
      if( ! ObjectHelper.isVoid(poc )){
    	      retValue = 0;
              int pocLen = poc.length();
              // Each digit is ANDed with the mask digit at the same index, then weighted by a
              // power of 16. Big-endian reads the first char as most significant, so "12" gives
              // 1*16+2=18; little-endian gives the char at index i the weight 16^i, so "12" gives
              // 1+2*16=33.
              for ( int i = pocLen ; i > 0 ; i-- ){
            	  if( littleEndian ){
            		  int value = valueFromHexChar( poc.charAt( i - 1) );
            		  value &= valueFromHexChar( mask.charAt( i-1 ) );
                      retValue = retValue + (long)( value * Math.pow( (long)16 , i - 1 ) );
            	  }
            	  else{
            		  int value = valueFromHexChar( poc.charAt( pocLen - i ) );
            		  value &= valueFromHexChar( mask.charAt( pocLen - i ) );
                      retValue = retValue + (long)( value * Math.pow( (long)16 , i - 1 ) );
            	  }
              }
      }
      return retValue;
  }

  /**
   * Maps one digit in either case to 0..15; anything else, including the 'x' of a prefix, raises
   * NumberFormatException.
   */
  public static int valueFromHexChar( char ch ) throws NumberFormatException{
    switch( ch ){
      case '0':
      return 0;
      case '1':
      return 1;
      case '2':
      return 2;
      case '3':
      return 3;
      case '4':
      return 4;
      case '5':
      return 5;
      case '6':
      return 6;
      case '7':
      return 7;
      case '8':
      return 8;
      case '9':
      return 9;
      case 'a':
      case 'A':
      return 10;
      case 'b':
      case 'B':
      return 11;
      case 'c':
      case 'C':
      return 12;
      case 'd':
      case 'D':
      return 13;
      case 'e':
      case 'E':
      return 14;
      case 'f':
      case 'F':
      return 15;
      default:
      throw new NumberFormatException( "Bad hex char format: " + ch );
    }
  }

  /**
   * Two's-complement byte to 0..255: -1 becomes 255, 127 stays 127.
   */
  public static int getUnsignedByteValue( byte b ){
    return b == ( byte )0 ? ( int )0 :
           ( b >   ( byte )0 ) ? ( int )b : ( int ) b + 256 ;
  }

  public static int getUnsignedByteValue( byte[] barray , int pos ){
    byte b = barray[ pos ];
    return getUnsignedByteValue( b );
  }

  public static String printHex( int b ){
    return printHex( new int[]{ b } );
  }

  public static String printHex( int [] data ){
    return printHex( data , 0 , data.length );
  }

  /**
   * Only the low eight bits of each int are kept, so 0x1FF prints as "ff". Null data gives the
   * empty string.
   */
  public static String printHex( int [] data , int start , int length ){
    String res = "";
    if ( data != null ){
      byte [] bb = new byte[ length ];
        for ( int i = start ; i < ( start + length ) ; i ++ ){
          bb[ i - start ] = ( byte )( 0x000000FF & data[ i ] );
        }
        res = printHex( bb );
    }

    return res;
  }

  /**
   * Emits the least significant byte first: 0x01020304 prints as "04030201".
   */
  public static String printFullHex( int b ){
    byte [] bb = new byte[ 4 ];
    for ( int i = 0 ; i < 4 ; i ++ ){
      bb[ i ] = ( byte ) (( b >> (i*8)) & 0xFF );
    }
    String res = printHex( bb );
    return res;
  }

  public static String printShortHex( short [] data ){
    return printShortHex( data , 0, data.length );
  }

  /**
   * Each short becomes two bytes, high byte first: 3452 (0x0d7c) prints as "0d7c". Null data gives
   * the empty string.
   */
  public static String printShortHex( short [] data , int start , int length ){
    String res = "";
    if ( data != null ){
      byte [] bb = new byte[ 2 * length ];
        for ( int i = start ; i < ( start + length ) ; i ++ ){
          bb[ ( 2 * ( i - start ) ) + 1 ] = ( byte )( 0x000000FF & data[ i ] );
          bb[ ( 2 * ( i - start ) ) + 0 ] = ( byte )( ( 0x0000FF00 & data[ i ] ) >> (1* 8 ) );
        }
        res = printHex( bb );
    }

    return res;
  }
  
  /**
   * Null data yields null here, while the three-argument overload yields the empty string; the
   * byte order is left to ByteUtil.fromShortArray.
   */
  public static String printHex( short[] data ){
	  if(data==null)
		  return null;
	  
	    return printHex(data, 0 , data.length );
  }


  public static String printHex( short [] data , int start , int length ){
    String res = "";
    if ( data != null ){
      byte [] bb = ByteUtil.fromShortArray( data , start , length );
        res = printHex( bb );
    }

    return res;
  }

  /**
   * asc puts each short's low byte first: 0x0d7c prints as "7c0d" when asc is true and "0d7c" when
   * it is false.
   */
  public static String printHexLongForm( short[] data , int start , int length , boolean asc  ){
    String res = "";
    if ( data != null ){
      byte [] bb = new byte[ length * 2 ];
        for ( int i = start ; i < ( start + length ) ; i ++ ){
          if ( asc ){
            bb[ (2 * (i - start)) + 0 ] = ( byte )( ( 0x000000FF & data[ i ]) );
            bb[ (2 * (i - start)) + 1 ] = ( byte )( ( ( 0x0000FF00 & data[ i ] ) >> ( 1 * 8 ) ) & 0x00FF );
          }else{
            bb[ ( 2 * ( i - start ) ) + 0 ] = ( byte )( ( ( 0x0000FF00 & data[ i ] ) >> (1* 8 ) ) & 0x00FF );
            bb[ ( 2 * ( i - start ) ) + 1 ] = ( byte )( 0x000000FF & data[ i ] );
          }
        }
        res = printHex( bb );
    }

    return res;
  }
  /**
   * Strips one leading 0x or 0X only; null comes back as null and any other text unchanged.
   */
  public static String cleanHex( String hexstring ){
    if ( hexstring != null ){
      if ( hexstring.startsWith( "0x" ) ){
        hexstring = hexstring.substring( 2 );
      }else if ( hexstring.startsWith( "0X" ) ){
        hexstring = hexstring.substring( 2 );
      }
    }
    return hexstring;
  }

  /**
   * Prints a sample byte array with and without spaces, then feeds printShortHex output back
   * through getShortArrayFromHexString.
   */
  public static void main( String [] args ){
  { 
  byte[] bb  = new byte[]{ 23 , 45 , 12 , 89 , 56 , 34 , 67 };
  System.out.println( "HEX " + printHex( bb , 0 , bb.length, true ) );
  System.out.println( "HEX " + printHex( bb , 0 , bb.length, false ) );
  short[] data = new short[]{ 1 , 3452 , 34 , 235 };
  String hex = printShortHex( data );
  System.out.println( "HEX " + hex );
  HexStringX.getShortArrayFromHexString( hex );
System.out.println( );
  }
  }



  public static String toBitString( String hex ) {
	hex = cleanHex(hex);
	// Takes hex.length()*4 bits, four per digit once the prefix is stripped, and passes the
	// resulting bit string through StringUtil.reverse.
	String bits = BitUtil.toString( BitUtil.fromHexString(hex) , 0 , hex.length() * 4 );
	return StringUtil.reverse( bits );
}

  @SuppressWarnings("fallthrough")
  public static boolean isValid(String hex){
	char [] cs = hex.toCharArray();
	for ( char c : cs ){
		switch( c ){
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
			case 'A':
			case 'a':
			case 'B':
			case 'b':
			case 'C':
			case 'c':
			case 'D':
			case 'd':
			case 'E':
			case 'e':
			case 'F':
			case 'f':
				break;
			default: 
				return false;
		}
	}
	    return true;
}
  
  /**
   * Adds one to the digit at position, writing A..F in upper case, and carries leftward from F:
   * "0F" at position 1 becomes "00" and then "10". Carrying past the first digit reaches position
   * -1 and throws IllegalStateException, as does a non-hex digit; position counts from the text
   * after the prefix is stripped.
   */
  public static String increaseHexString( String hex, int position){
		  hex = cleanHex( hex );
		if ( position == -1 ){
			throw new IllegalStateException( "CANNOT_EXECUTE_OP" );
		}
		char n = hex.charAt(position);
		if (n == '0')
			return hex.substring(0,position)+'1'+hex.substring(position+1);
		if (n == '1')
			return hex.substring(0,position)+'2'+hex.substring(position+1);
		if (n == '2')
			return hex.substring(0,position)+'3'+hex.substring(position+1);
		if (n == '3')
			return hex.substring(0,position)+'4'+hex.substring(position+1);
		if (n == '4')
			return hex.substring(0,position)+'5'+hex.substring(position+1);
		if (n == '5')
			return hex.substring(0,position)+'6'+hex.substring(position+1);
		if (n == '6')
			return hex.substring(0,position)+'7'+hex.substring(position+1);
		if (n == '7')
			return hex.substring(0,position)+'8'+hex.substring(position+1);
		if (n == '8')
			return hex.substring(0,position)+'9'+hex.substring(position+1);
		if (n == '9')
			return hex.substring(0,position)+'A'+hex.substring(position+1);
		if (n == 'A' || n=='a')
			return hex.substring(0,position)+'B'+hex.substring(position+1);
		if (n == 'B' || n =='b')
			return hex.substring(0,position)+'C'+hex.substring(position+1);
		if (n == 'C' || n =='c')
			return hex.substring(0,position)+'D'+hex.substring(position+1);
		if (n == 'D' || n =='d')
			return hex.substring(0,position)+'E'+hex.substring(position+1);
		if (n == 'E' || n =='e')
			return hex.substring(0,position)+'F'+hex.substring(position+1);
		if (n == 'F' || n =='f'){
			// carry into the previous position
			String s =hex.substring(0,position)+'0'+hex.substring(position+1);
			return increaseHexString( s, position-1 );
		}		
		throw new IllegalStateException( "INVALID_HEX_CHAR " + n );

  }

}
