/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.bravoria.soda.utilities;

class CommandLineParserClosure {}
