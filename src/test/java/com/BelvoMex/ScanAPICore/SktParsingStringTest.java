package com.BelvoMex.ScanAPICore;

import junit.framework.TestCase;

public class SktParsingStringTest extends TestCase {


	/**
	 * test the default constructor and to verify the state is the internal data are
	 * valid
	 */
	public void testSktParsingString() {
		SktParsingString sString = new SktParsingString();
		assertEquals(0, sString.getLength());
		// A default object holds a null string, not an empty one.
		assertNull(sString.getString());
		assertEquals(0,sString.getFlag());
	}
	
	/**
	 * test the constructor with a string
	 */
	public void testSktParsingStringString(){
		SktParsingString sString = new SktParsingString("This is a string for test");
		assertEquals("This is a string for test".length(), sString.getLength());
		assertEquals(0, "This is a string for test".compareTo(String.valueOf(sString.getString())));
		assertEquals(0,sString.getFlag());
	}
	
	/**
	 * test the constructor with another object of the same type
	 */
	public void testSktParsingStringSktParsingString(){
		SktParsingString sString = new SktParsingString("this is a string for test");
		SktParsingString sString2 = new SktParsingString(sString);
		assertEquals("this is a string for test".length(), sString2.getLength());
		assertEquals(0, "this is a string for test".compareTo(String.valueOf(sString2.getString())));
	}

	/**
	 * test the Extract method to extract a string from another ParsingString object
	 */
	public void testExtract() {
		// string to extract, enclosed by delimiters
		String testString = "This is a {" + "string" + "} test!";
		SktParsingString sString = new SktParsingString(testString);
		assertEquals(testString.length(), sString.getLength());
		// retrieve the string between the delimiters
		SktParsingString extract = sString.Extract('{', '}');
		assertEquals("string".length(), extract.getLength());
		// check the string extracted
		assertEquals(0, "string".compareTo(String.valueOf(extract.getString())));
		// check what is left in the source object
		String srcstring = "{} test!";
		// Extract takes the text between the delimiters and drops everything before the opening
		// one, but the delimiters stay in the source, so "This is a {string} test!" leaves "{}
		// test!".
		assertEquals(0, srcstring.compareTo(String.valueOf(sString.getString())));
	}

	/**
	 * test the Extract string before a delimiter
	 */
	public void testExtractBefore() {
// string containing the delimiter
		String testString = "This is a " + "{string} test!";
		SktParsingString sString = new SktParsingString(testString);
		assertEquals(testString.length(), sString.getLength());
		assertEquals(0, testString.compareTo(String.valueOf(sString.getString())));
// delimiter to search for
		char delimiter = '{';
		SktParsingString extract = sString.ExtractBefore(delimiter);
		assertEquals("This is a ".length(), extract.getLength());
		assertEquals(0, "This is a ".compareTo(String.valueOf(extract.getString())));
// check what left in the source object
		String.valueOf(sString.getString());
		// ExtractBefore consumes only the text before the delimiter, and the delimiter itself
		// stays at the front of the source.
		assertEquals(0, "{string} test!".compareTo(String.valueOf(sString.getString())));
	}

	/**
	 * test extracting the string before the first occurrence of a character
	 */
	public void testExtractBeforeIndex() {
// source string
		String testString = "This is a test string!";
// delimiter to search for
		char delimiter = 'a';
// build the source object
		SktParsingString sString = new SktParsingString(testString);
		// The search stops at the first 'a', at index 8, so the extract is "This is " and not the
		// text up to the word "test".
		SktParsingString extract = sString.ExtractBefore(delimiter);
		assertEquals(0, "This is ".compareTo(String.valueOf(extract.getString())));
	}

	/**
	 * test the IsEmpty method
	 */
	public void testIsEmpty() {
		SktParsingString sString = new SktParsingString();
		// by default the sString object is empty
		assertTrue(sString.isEmpty());
// add a string
		sString.WriteString("This is a test string");
		// now the sString object should contain data, hence 
		// the method IsEmpty should return false
		assertFalse(sString.isEmpty());
	}

	/**
	 * test the method to check if a string starts with a valid number
	 */
	public void testIsNumber() {
		SktParsingString sString = new SktParsingString("1234");
		assertEquals(true, sString.isNumber());
		sString = new SktParsingString("ABC !@#$%^&* 123456");
		// Digits later in the string do not count when the string starts with other characters.
		assertEquals(false, sString.isNumber());
		// Only a leading number is checked, so trailing letters still count as a number.
		sString = new SktParsingString("1234 ABCDEF");
		assertEquals(true, sString.isNumber());
	}

	/**
	 * test the write data method
	 */
	public void testWriteString() {
		SktParsingString sString = new SktParsingString();
		// write a string
		long result = sString.WriteString("This is a test string");
		// should succeed
		assertEquals(0, result);
		// sString has updated its length
		assertEquals("This is a test string".length(), sString.getLength());
		// internal string written correctly
		assertEquals(0, "This is a test string".compareTo(String.valueOf(sString.getString())));
	}

	/**
	 * test setting the flag
	 */
	public void testSetFlag() {
		SktParsingString sString = new SktParsingString();
		// by default the sString object has a flag of 0
		assertEquals(0, sString.getFlag());
		// set a flag
		int flag = 29;
		// Any nonzero value works here, since it only has to differ from the default 0.
		sString.setFlag(flag);
// assert the flag is set to the input value
		assertEquals(flag, sString.getFlag());
	}

	/**
	 * test finding a character in a string object
	 */
	public void testFind() {
// create a sString object
		SktParsingString sString = new SktParsingString("this is a string test");
// character to search for, should exist in the sString object
		char searchChar = 'a';
		// The expected value comes from String.indexOf, so find must return the same zero-based
		// index of the first match, here 8.
		int position = "this is a string test".indexOf(searchChar);
		int result = sString.find(searchChar);
		assertEquals(position, result);
	}

	/**
	 * test removing a string from another string object
	 */
	public void testRemove() {
		SktParsingString removeString = new SktParsingString("remove");
		SktParsingString sString = new SktParsingString("this is a string{}test");

		// string to remove shouldn't be found in sString
		assertEquals(-17, sString.Remove(removeString));
// original string not modified
		assertEquals("this is a string{}test", String.valueOf(sString.getString()));

// string to remove should be found in sString
		removeString = new SktParsingString("{}");
		// A found pattern is removed together with everything before it, so only "test" remains.
		assertEquals(0, sString.Remove(removeString));
// string and everything before it removed from source object
		assertEquals("test", String.valueOf(sString.getString()));
	}

}
