/*
 * Decides whether a whole text matches a shell-style glob pattern, where '*' matches any run of
 * characters, '?' matches one character, '[...]' is a character class with optional '!' negation
 * and 'a-z' ranges, and a backslash makes the next character literal. The public match copies both
 * strings into char arrays and hands them to the recursive gmatch, which works from a text index
 * and a pattern index. Each gmatch call handles one pattern element and then recurses on what
 * remains. '*' is the only element that backtracks, by trying every later text position.
 */
package net.dramerio.util;

import java.util.Vector;

/**
 * Implements a pattern matching routine similar to the one used in the UNIX shell.
 */

public class Match
{

  /**
   * Runs a fixed table of cases and prints one row per case, covering escapes, classes, ranges,
   * and a '*' pattern that needs backtracking.
   */
  public static void main( String[] args )
  {
    
    test( "", "", true ); // completely empty patterns should match
    test( "a", "a", true );
    test( "ab", "aa", false );
    test( "a", "?", true );
    test( "ab", "a?", true );
    test( "ab", "?b", true );
    test( "ab", "?c", false );
    test( "a", "*", true );
    test( "ab", "a*", true );
    test( "ab", "*b", true );
    test( "abc", "a*c", true );
    test( "abc", "*b", false );
    test( "abc", "b*", false );
    test( "*", "\\", false );
    test( "\\", "\\?", false );
    test( "*", "\\*", true );
    test( "?", "\\?", true );
    test( "b", "[abcde]", true );
    test( "b", "[a-z]", true );
    test( "b", "[ac-z]", false );
    test( "b", "[!ac-z]", true );
    test( "-", "[-]", true );
    test( "-", "[-z]", true );
    test( "b", "[-z]", false );
    test( "b", "[a-]", false );
    test( "-", "[a-]", true );
    test( "a]b", "?[\\]]?", true );
    test( "a]b", "?[!\\]]?", false );

    test( "abhbdbcbcd", "a*bc*d", true );
    test( "abhbdbccdbc", "a*bc*d", false );

  }

    /**
     * Prints text, pattern, expected result, actual result and a passed or FAILED verdict,
     * separated by tabs.
     */
    private static void test( String text, String pattern, boolean expected )
    {
        boolean actual = match( text, pattern );
        String result = null;
        
        if( actual == expected )
        {
            result = "passed";
        }
        else
        {
            result = "FAILED";
        }
        
        System.out.println( text + "\t" + pattern + "\t" + expected + "\t" + actual + "\t" + result );
    }

    public static boolean match( String text, String pattern )
    {
        int patternLen = pattern.length(); 
        int textLen = text.length();
    
        char[] patternChars = new char[patternLen];
        char[] textChars = new char[textLen];

        pattern.getChars( 0, patternLen, patternChars, 0 ); 
        text.getChars( 0, textLen, textChars, 0 );

        // Both indices start at 0, so the pattern has to cover the text from its first character
        // to its last.
        return gmatch( textChars, patternChars, 0, 0 );
    }


    static boolean gmatch( char[] text, char[] pattern, int ti, int pi )
    {
        int patternLen = pattern.length;
        int textLen = text.length;

        // Pattern exhausted: this is a match only if the text is exhausted too, so "abc" against
        // "*b" fails with "c" left over.
        if ( pi >= patternLen )
        { 
            return ( ti == textLen );
        }
        
        // With the text used up, only a '*' can still match (the empty rest).
        if ( ti >= textLen )
        { 
            return pattern[pi] == '*' && gmatch( text, pattern, ti, pi + 1 );
        }
        
        char textChar = text[ti];
        char patternChar = pattern[pi];
        
        switch ( patternChar )
        {
            case '*' :
            {   
                // A run of consecutive stars acts like one star, so it is skipped before any text
                // positions are tried.
                pi++;
    
                // skip past all following '*'s.
                while ( pi < patternLen )
                {
                    patternChar = pattern[pi];
    
                    if ( patternChar != '*' )
                    { 
                        break;
                    }
    
                    pi++;
                }
    
                // 'or' the pattern.
                if ( pi >= patternLen )
                {
                    // A trailing star matches whatever text is left, including none.
                    return true;
                }
                else
                {
                    // Tries the rest of the pattern at each remaining text position. For "abc"
                    // against "a*c", position 1 ('b') fails and position 2 ('c') succeeds.
                    while ( ti < textLen )
                    {
                        if ( gmatch( text, pattern, ti, pi ) )
                        {
                           return true;
                        }
                        else
                        {
                            ti++;
                        }
                    }
    
                    return false;
                }
            }
            case '?' :
            {
                // '?' consumes exactly one character, and the check above guarantees one is left.
                return gmatch( text, pattern, ti + 1, pi + 1 );
            }
            case '[' :
            {
                boolean matched = false;
                boolean negate = false;
                // prev holds the last literal seen in the class. Zero means none yet, which lets a
                // leading '-' count as a literal.
                int prev = 0;
    
                pi++;
    
                patternChar = pattern[pi];
    
                if ( patternChar == '!' )
                {
                    negate = true;
                    pi++;
                    patternChar = pattern[pi];
                }
    
                do
                {
                    // '-' starts a range only when a literal comes before it and ']' does not come
                    // after it. So "[-z]" and "[a-]" treat '-' as an ordinary member.
                    if ( patternChar == '-' && prev != 0 && pattern[pi + 1] != ']' )
                    {
                        pi++;
                        patternChar = pattern[pi];
    
                        if ( patternChar == '\\' )
                        {
                            pi++;
                            patternChar = pattern[pi];
                        }
    
                        // In a negated class, a character inside any listed range rejects the
                        // whole match at once.
                        if ( negate )
                        {
                            if ( textChar >= prev && textChar <= patternChar )
                            {
                                return false;
                            }
                            else
                            {
                                matched = true;
                            }
                        }
                        else
                        {
                            if ( prev <= textChar && textChar <= patternChar )
                            {
                                matched = true;
                            }
                        }
                    }
                    else
                    {
                        // Inside a class a backslash makes the next character literal, so "[\\]]"
                        // holds ']'.
                        if ( patternChar == '\\' )
                        {
                            pi++;
                            patternChar = pattern[pi];
                        }
    
                        // Stored so that a following '-' can use this character as the start of a
                        // range.
                        prev = patternChar;
    
                        // In a negated class, any member equal to the character ends the match as
                        // false. Every other member sets matched, so it stays false only for an
                        // empty class.
                        if ( negate )
                        {
                            if ( textChar == prev )
                            {
                                return false;
                            }
                            else
                            {
                                matched = true;
                            }
                        }
                        else
                        {
                            if ( textChar == prev )
                            {
                                matched = true;
                            }
                        }
                    }
    
                    // Steps past the member just handled. The loop ends on the closing ']'.
                    pi++;
                    patternChar = pattern[pi];
                }
                while ( patternChar != ']' );
    
                if ( matched )
                {
                    // The whole class consumes one text character, and matching resumes after the
                    // ']'.
                    return gmatch( text, pattern, ti + 1, pi + 1 );
                }
                else
                {
                    return false;
                }
            }
            case '\\' :
            {
                pi++;
    
                // A trailing lone backslash matches nothing, so pattern "\\" fails against "*".
                if ( pi >= patternLen )
                { 
                    return false;
                }
                else
                {
                    patternChar = pattern[pi];
                    // the escaped char is compared literally below
                }
            }
        }
    
        // Reached by plain characters and by escaped ones, which fall out of the switch holding
        // the character after the backslash.
        if ( textChar != patternChar )
        {
            return false;
        }
        else
        {
            ti++;
            pi++;
    
            return gmatch( text, pattern, ti, pi );
        }
    }

    /**
     * Takes an array of strings to be matched against a pattern.
     *
     * @param names  An array of <code>String</code>s against which match will be performed.
     * @param match  Pattern against which each <code>String</code> within the array will be tested.
     * @return A <code>Vector</code> of all strings that matched passed pattern.
     */
    public static Vector matchStringArray(String names[], String match)
    {
        // Keeps the names that match, in array order.
        Vector v = new Vector();

        int numfiles = names.length;
        for (int i = 0; i < numfiles; i++) {
            String file = names[i];
            if (Match.match(file, match)) {
                v.addElement(file);
            }
        }

        return v;
    }
}
