/*
 * Holds two enums: a three-valued flag whose toString gives the lowercase words "true", "false"
 * and "maybe", and a set of measurement units, each with a short display symbol read through
 * getSymbol.
 */
package com.welmevio.util;

public class Constants {

    public enum TRUE_FALSE_MAYBE {
        TRUE("true"),
        FALSE("false"),
        MAYBE("maybe");

        private String value;

        private TRUE_FALSE_MAYBE(String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }

    }


    public enum UNIT  {
        DEGREE_CELSIUS("C"),
        LUMEN("L"),
        PERCENTAGE("%"),
        WATT("W"),
        VOLT("V"),
        CENTIMETER("cm"),
        METER("m"),
        CUSTOM("");

        private String symbol;

        UNIT (String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }
    }


}
