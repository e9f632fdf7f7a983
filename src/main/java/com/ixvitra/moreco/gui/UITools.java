/*
 * Static helper that reports whether an int character code is an ASCII digit '0' to '9'; every
 * other value, including negative key codes, yields false.
 */
package com.ixvitra.moreco.gui;

    public class UITools {

        public static boolean isNumeric(int c) {
            boolean result = false;
            switch (c) {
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
                    result = true;
                    break;
            }
            return result;
        }
    }
