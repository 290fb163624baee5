/*
 * Implements java.text.CharacterIterator over a char array. pos is the 0-based offset into the
 * array, and begin is an offset added to every index the iterator reports. getIndex, getBeginIndex
 * and getEndIndex add begin, and setIndex subtracts it, so the array reads as a slice starting at
 * begin.
 */
package com.welmevio.util;

import java.text.CharacterIterator;

public class CharArrayIterator implements CharacterIterator {
    private final char[] chars;
    private int pos;
    private int begin;

    public CharArrayIterator(char[] chars) {
        this(chars, 0);
    }

    public CharArrayIterator(char[] chars, int begin) {
        this.chars = chars;
        this.begin = begin;
        pos = 0;
    }

    public char first() {
        pos = 0;
        return current();
    }

    public char last() {
        if (chars.length > 0) {
            pos = chars.length - 1;
        } else {
            pos = 0;
        }
        return current();
    }

    public char current() {
        if (pos >= 0 && pos < chars.length) {
            return chars[pos];
        } else {
            return DONE;
        }
    }

    public char next() {
        if (pos < chars.length - 1) {
            pos++;
            return chars[pos];
        } else {
            // Moving off the end parks pos at chars.length, so a later previous() returns the last
            // char.
            pos = chars.length;
            return DONE;
        }
    }

    public char previous() {
        if (pos > 0) {
            pos--;
            return chars[pos];
        } else {
            pos = 0;
            return DONE;
        }
    }

    /**
     * position may equal the end index, which puts pos past the last char so current returns DONE.
     * With begin 10 and three chars, setIndex(12) reads the last char, setIndex(13) gives DONE and
     * setIndex(9) throws.
     */
    public char setIndex(int position) {
        position -= begin;
        if (position >= 0 && position <= chars.length) {
            pos = position;
            return current();
        } else {
            throw new IllegalArgumentException("Invalid index");
        }
    }

    public int getBeginIndex() {
        return begin;
    }

    public int getEndIndex() {
        return begin + chars.length;
    }

    public int getIndex() {
        return begin + pos;
    }

    /**
     * The clone shares the same char array but keeps its own position.
     */
    public Object clone() {
        CharArrayIterator c = new CharArrayIterator(chars, begin);
        c.pos = pos;
        return c;
    }
}
