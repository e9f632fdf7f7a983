/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ixvitra.moreco.data;

class Preferences$1 {
}
